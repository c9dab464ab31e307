/*
 * Mutable record of a subject's age, height, weight and sex, with a copy method that moves values
 * between instances.
 */
package com.lorsalia.sal;

public class SubjectInfo {
    public double age;
    public double height;
    public double weight;
    public boolean isFemale;

    public SubjectInfo() {
        // Unknown measurements default to NaN, which toString prints as NaN.
        this(Double.NaN, Double.NaN, Double.NaN, false);
    }

    public SubjectInfo(double ageInYears, double heightInCentimeters, double weightInKilograms, boolean femaleSubject) {
        set(ageInYears, heightInCentimeters, weightInKilograms, femaleSubject);
    }

    public void set(double ageInYears, double heightInCentimeters, double weightInKilograms, boolean femaleSubject) {
        this.age = ageInYears;
        this.height = heightInCentimeters;
        this.weight = weightInKilograms;
        this.isFemale = femaleSubject;
    }

    public void set(SubjectInfo other) {
        if (other == null) {
            throw new NullPointerException("other");
        }

        this.age = other.age;
        this.height = other.height;
        this.weight = other.weight;
        this.isFemale = other.isFemale;
    }

    @Override
    public String toString() {
        // isFemale is not printed. %g gives six significant digits, so a height of 184 prints as
        // 184.000.
        return new StringBuffer()
            .append(String.format("    age: %g years\n", age))
            .append(String.format(" height: %g cm\n", height))
            .append(String.format(" weight: %g kg", weight))
            .toString();
    }
}
