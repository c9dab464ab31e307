/*
 * Stand-in for the native signal-processing library (libsal-jni) that com.lorsalia.sal.SALJni loads;
 * the real library cannot be had. Plain DSP written for this project: everything it reports is computed
 * from the samples it is given.
 *
 * Frame layout (190 bytes, all little-endian; 5 frames/s = 150 Hz is real time):
 *   0..1     u16  frame counter (informational)
 *   2..3     i16  skin temperature, 0.01 degC (-32768 = no reading)
 *   4..5     i16  ambient temperature, 0.01 degC (-32768 = no reading)
 *   6..65    i16  30 ECG samples, uV
 *   66..125  i16  30 PPG red samples (pleth orientation: rises with each pulse)
 *   126..185 i16  30 PPG IR samples (same orientation)
 *   186..189      reserved (0)
 * Progress counts frames against minSampleCount (default 100); the window holds that many frames.
 * After it is reached, a MeasurementSet follows every sampleSpacing frames (default 25).
 * Quality: periodicity (autocorrelation) of ECG and PPG IR over the latest 4 s, scaled to 0..255.
 * ind bits: 0x1 ECG present, 0x2 PPG present, 0x4 temperatures plausible.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 190
#define NS 30
#define FS 150.0
#define DEF_COUNT 100
#define DEF_SPACING 25
#define AVE_PRE 30   /* beat average: 0.2 s before the R peak ... */
#define AVE_LEN 150  /* ... to 0.8 s after */
#define QWIN 600     /* quality over the latest 4 s */
#define MAXP 1024

enum { HR, PR, SPO2, SYS, DIA, MAP, AMB, SKIN, AMBI, SURF, CORE, TOUCH, NV };
static const char *const names[NV] = { "hr", "pr", "spo2", "bp_syst", "bp_dias", "bp_map", "temp_amb_avg",
	"temp_skin_avg", "temp_amb_inst", "temp_surf_inst", "temp_core", "temp_touch_point" };
static const double lo[NV] = { 30, 30, 70, 70, 40, 50, 273.15, 293.15, 273.15, 293.15, 307.15, 293.15 };
static const double hi[NV] = { 220, 220, 100, 220, 130, 160, 318.15, 316.15, 318.15, 316.15, 315.15, 316.15 };

static jclass cSal, cMs, cSubj;
static jmethodID mInt, mFloat, mDouble, mQual, mMeas, mSubj, mMsNew, mSubjNew;
static jfieldID fv[NV], fl[NV], fPeriods, fAge, fHeight, fWeight, fFemale;

static struct {
	int need, spacing, frames, cap, n, nt;  /* n samples and nt frames held, oldest first */
	float *ecg, *red, *ir, *skin, *amb;
} S;
static int ibuf[NS];
static float fbuf[NS], ave[AVE_LEN];
static double dbuf[NS];

static int le16(const unsigned char *p) { return (short) (p[0] | p[1] << 8); }

static double mean(const float *x, int n)
{
	double s = 0;
	int i, k = 0;
	for (i = 0; i < n; i++)
		if (!isnan(x[i])) { s += x[i]; k++; }
	return k ? s / k : NAN;
}

/* local maxima above the midpoint between mean and maximum, at least gap samples apart */
static int peaks(const float *x, int n, int gap, int *out)
{
	double m = mean(x, n), top = -1e30, thr;
	int i, k = 0;
	for (i = 0; i < n; i++) if (x[i] > top) top = x[i];
	thr = m + 0.5 * (top - m);
	for (i = 1; i < n - 1; i++) {
		if (x[i] <= thr || x[i] < x[i - 1] || x[i] <= x[i + 1]) continue;
		if (k && i - out[k - 1] < gap) { if (x[i] > x[out[k - 1]]) out[k - 1] = i; }
		else if (k < MAXP) out[k++] = i;
	}
	return k;
}

/* best normalized autocorrelation for lags of 0.3..1.5 s (40..200 per minute), 0..1 */
static double periodicity(const float *x, int n)
{
	double m = mean(x, n), best = 0;
	int k, i;
	for (k = (int) (0.3 * FS); k <= (int) (1.5 * FS) && n - k >= FS; k++) {
		double sxy = 0, sxx = 0, syy = 0;
		for (i = 0; i + k < n; i++) {
			double a = x[i] - m, b = x[i + k] - m;
			sxy += a * b; sxx += a * a; syy += b * b;
		}
		if (sxx > 0 && syy > 0 && sxy / sqrt(sxx * syy) > best) best = sxy / sqrt(sxx * syy);
	}
	return best;
}

static double range(const float *x, int n)
{
	float a = x[0], b = x[0];
	int i;
	for (i = 1; i < n; i++) { if (x[i] < a) a = x[i]; if (x[i] > b) b = x[i]; }
	return b - a;
}

static double stdev(const float *x, int n)
{
	double m = mean(x, n), s = 0;
	int i;
	for (i = 0; i < n; i++) s += (x[i] - m) * (x[i] - m);
	return sqrt(s / n);
}

/* beats per minute from the mean interval between the first and last of k peaks */
static double rate(const int *p, int k) { return k < 2 ? NAN : 60.0 * FS * (k - 1) / (p[k - 1] - p[0]); }

static int inspect(JNIEnv *env, jmethodID m, const char *tag, void *p, jlong bytes)
{
	jstring s = (*env)->NewStringUTF(env, tag);
	jobject b = s ? (*env)->NewDirectByteBuffer(env, p, bytes) : NULL;
	if (b) (*env)->CallStaticVoidMethod(env, cSal, m, s, b);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, b);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* ECG and PPG (IR) waveforms averaged over the beats in the window, each normalized to 0..1 */
static int averages(JNIEnv *env, const int *rp, int k)
{
	const float *src[2] = { S.ecg, S.ir };
	const char *tags[2] = { "ECG_AVE", "PPG_AVE" };
	int c, i, j, used;
	for (c = 0; c < 2; c++) {
		float a, b;
		memset(ave, 0, sizeof ave);
		for (used = 0, j = 0; j < k; j++) {
			if (rp[j] < AVE_PRE || rp[j] - AVE_PRE + AVE_LEN > S.n) continue;
			for (i = 0; i < AVE_LEN; i++) ave[i] += src[c][rp[j] - AVE_PRE + i];
			used++;
		}
		if (!used) return 0;
		a = b = ave[0];
		for (i = 1; i < AVE_LEN; i++) { if (ave[i] < a) a = ave[i]; if (ave[i] > b) b = ave[i]; }
		for (i = 0; i < AVE_LEN; i++) ave[i] = b > a ? (ave[i] - a) / (b - a) : 0.5f;
		if (inspect(env, mFloat, tags[c], ave, sizeof ave)) return -1;
	}
	return 0;
}

static void put(JNIEnv *env, jobject m, int i, double v)
{
	double l = NAN;
	if (v < lo[i]) { v = -INFINITY; l = lo[i]; }
	else if (v > hi[i]) { v = INFINITY; l = hi[i]; }
	(*env)->SetDoubleField(env, m, fv[i], v);
	(*env)->SetDoubleField(env, m, fl[i], l);
}

static int measure(JNIEnv *env, const int *rp, int kr)
{
	static int pp[MAXP];
	double age, height, weight, female, bmi, ptt = 0, sys, dia, r, skin, amb, top;
	int kp = peaks(S.ir, S.n, (int) (0.3 * FS), pp), i, j = 0, np = 0;
	jobject subj = (*env)->NewObject(env, cSubj, mSubjNew), m;
	if (!subj) return -1;
	(*env)->CallStaticVoidMethod(env, cSal, mSubj, subj);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);  /* no subject yet: fields stay NaN */
	age = (*env)->GetDoubleField(env, subj, fAge);
	height = (*env)->GetDoubleField(env, subj, fHeight) / 100;
	weight = (*env)->GetDoubleField(env, subj, fWeight);
	female = (*env)->GetBooleanField(env, subj, fFemale) ? 1 : 0;
	(*env)->DeleteLocalRef(env, subj);
	bmi = weight / (height * height);

	/* pulse transit time: each R peak to the next PPG peak within 0.05..0.5 s */
	for (i = 0; i < kr; i++) {
		while (j < kp && pp[j] <= rp[i]) j++;
		if (j < kp && pp[j] - rp[i] >= 0.05 * FS && pp[j] - rp[i] <= 0.5 * FS) { ptt += (pp[j] - rp[i]) / FS; np++; }
	}
	ptt = np ? ptt / np : NAN;
	sys = 120 + 400 * (0.2 - ptt) + 0.5 * (age - 40) + 0.6 * (bmi - 23) - 4 * female;
	dia = 75 + 200 * (0.2 - ptt) + 0.3 * (age - 40) + 0.4 * (bmi - 23) - 2 * female;
	r = (stdev(S.red, S.n) / mean(S.red, S.n)) / (stdev(S.ir, S.n) / mean(S.ir, S.n));
	skin = mean(S.skin, S.nt) + 273.15;
	amb = mean(S.amb, S.nt) + 273.15;

	if (!(m = (*env)->NewObject(env, cMs, mMsNew))) return -1;
	put(env, m, HR, rate(rp, kr));
	put(env, m, PR, rate(pp, kp));
	put(env, m, SPO2, kp > 1 ? 110 - 25 * r : NAN);
	put(env, m, SYS, sys);
	put(env, m, DIA, dia);
	put(env, m, MAP, dia + (sys - dia) / 3);
	put(env, m, AMB, amb);
	put(env, m, SKIN, skin);
	put(env, m, AMBI, S.amb[S.nt - 1] + 273.15);
	put(env, m, SURF, S.skin[S.nt - 1] + 273.15);
	put(env, m, CORE, skin + 0.2 * (skin - amb));
	for (top = NAN, i = 0; i < S.nt; i++) if (S.skin[i] > top || isnan(top)) top = S.skin[i];  /* warmest skin */
	put(env, m, TOUCH, top + 273.15);
	(*env)->SetIntField(env, m, fPeriods, kr > 1 ? kr - 1 : 0);
	(*env)->CallStaticVoidMethod(env, cSal, mMeas, m);
	(*env)->DeleteLocalRef(env, m);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

static void release(void)
{
	free(S.ecg); free(S.red); free(S.ir); free(S.skin); free(S.amb);
	memset(&S, 0, sizeof S);
}

JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1init(JNIEnv *env, jclass cls)
{
	const char *buf = "(Ljava/lang/String;Ljava/nio/ByteBuffer;)V";
	char name[40];
	int i;
	cSal = (*env)->NewGlobalRef(env, cls);
	cMs = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/lorsalia/sal/MeasurementSet"));
	cSubj = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/lorsalia/sal/SubjectInfo"));
	if (!cMs || !cSubj) return -1;
	mInt = (*env)->GetStaticMethodID(env, cls, "inspectionIntCallback", buf);
	mFloat = (*env)->GetStaticMethodID(env, cls, "inspectionFloatCallback", buf);
	mDouble = (*env)->GetStaticMethodID(env, cls, "inspectionDoubleCallback", buf);
	mQual = (*env)->GetStaticMethodID(env, cls, "qualityCallback", "(III)V");
	mMeas = (*env)->GetStaticMethodID(env, cls, "measurementSetCallback", "(Lcom/lorsalia/sal/MeasurementSet;)V");
	mSubj = (*env)->GetStaticMethodID(env, cls, "updateSubjectInfo", "(Lcom/lorsalia/sal/SubjectInfo;)V");
	mMsNew = (*env)->GetMethodID(env, cMs, "<init>", "()V");
	mSubjNew = (*env)->GetMethodID(env, cSubj, "<init>", "()V");
	for (i = 0; i < NV; i++) {
		snprintf(name, sizeof name, "%s_limit", names[i]);
		fv[i] = (*env)->GetFieldID(env, cMs, names[i], "D");
		fl[i] = (*env)->GetFieldID(env, cMs, name, "D");
	}
	fPeriods = (*env)->GetFieldID(env, cMs, "period_count", "I");
	fAge = (*env)->GetFieldID(env, cSubj, "age", "D");
	fHeight = (*env)->GetFieldID(env, cSubj, "height", "D");
	fWeight = (*env)->GetFieldID(env, cSubj, "weight", "D");
	fFemale = (*env)->GetFieldID(env, cSubj, "isFemale", "Z");
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1cleanup(JNIEnv *env, jclass cls)
{
	(void) env; (void) cls;
	release();
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1sigproc_1init(JNIEnv *env, jobject self, jint count, jint spacing)
{
	(void) env; (void) self;
	release();
	S.need = count > 0 ? count : DEF_COUNT;
	S.spacing = spacing > 0 ? spacing : DEF_SPACING;
	S.cap = S.need * NS;
	S.ecg = malloc(S.cap * sizeof(float));
	S.red = malloc(S.cap * sizeof(float));
	S.ir = malloc(S.cap * sizeof(float));
	S.skin = malloc(S.need * sizeof(float));
	S.amb = malloc(S.need * sizeof(float));
	if (S.ecg && S.red && S.ir && S.skin && S.amb) return 0;
	release();
	return -1;
}

JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1sigproc_1reset(JNIEnv *env, jobject self)
{
	(void) env; (void) self;
	S.frames = S.n = S.nt = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1sigproc_1cleanup(JNIEnv *env, jobject self)
{
	(void) env; (void) self;
	release();
	return 0;
}

/* dframe (the stream type, 1 from FeatureExtractor) is not used */
JNIEXPORT jint JNICALL Java_com_lorsalia_sal_SALJni_sal_1sigproc_1cframe(JNIEnv *env, jobject self, jobject buf, jint dframe)
{
	static int rp[MAXP];
	const unsigned char *f = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
	float *ch[3];
	int i, c, k, q, n, ind, t;
	(void) self; (void) dframe;
	if (!S.ecg) return -1;
	if (!f || (*env)->GetDirectBufferCapacity(env, buf) < FRAME) return -2;

	if (S.n == S.cap) {  /* window full: drop the oldest frame */
		S.n -= NS; S.nt--;
		memmove(S.ecg, S.ecg + NS, S.n * sizeof(float));
		memmove(S.red, S.red + NS, S.n * sizeof(float));
		memmove(S.ir, S.ir + NS, S.n * sizeof(float));
		memmove(S.skin, S.skin + 1, S.nt * sizeof(float));
		memmove(S.amb, S.amb + 1, S.nt * sizeof(float));
	}
	ch[0] = S.ecg; ch[1] = S.red; ch[2] = S.ir;
	for (c = 0; c < 3; c++)
		for (i = 0; i < NS; i++) ch[c][S.n + i] = le16(f + 6 + 2 * (c * NS + i));
	t = le16(f + 2); S.skin[S.nt] = t == -32768 ? NAN : t / 100.0f;
	t = le16(f + 4); S.amb[S.nt] = t == -32768 ? NAN : t / 100.0f;
	S.n += NS; S.nt++; S.frames++;

	for (i = 0; i < NS; i++) {
		ibuf[i] = (int) S.red[S.n - NS + i];
		dbuf[i] = S.ecg[S.n - NS + i] / 1000.0;  /* mV */
		fbuf[i] = (float) dbuf[i];
	}
	if (inspect(env, mInt, "PPG_RED_DEC", ibuf, sizeof ibuf) || inspect(env, mFloat, "ECG_VIS", fbuf, sizeof fbuf)
			|| inspect(env, mDouble, "ECG_VIS", dbuf, sizeof dbuf))
		return -3;
	k = peaks(S.ecg, S.n, (int) (0.25 * FS), rp);
	if (averages(env, rp, k)) return -3;

	n = S.n < QWIN ? S.n : QWIN;
	q = (int) (255 * (periodicity(S.ecg + S.n - n, n) + periodicity(S.ir + S.n - n, n)) / 2);
	ind = (range(S.ecg + S.n - n, n) > 200) | (range(S.ir + S.n - n, n) > 0.002 * mean(S.ir + S.n - n, n)) << 1
		| (S.skin[S.nt - 1] > 25 && S.skin[S.nt - 1] < 42 && S.amb[S.nt - 1] > -10 && S.amb[S.nt - 1] < 45) << 2;
	(*env)->CallStaticVoidMethod(env, cSal, mQual, q < 0 ? 0 : q > 255 ? 255 : q,
			S.frames >= S.need ? 100 : S.frames * 100 / S.need, ind);
	if ((*env)->ExceptionCheck(env)) return -3;

	if (S.frames >= S.need && (S.frames - S.need) % S.spacing == 0 && measure(env, rp, k)) return -3;
	return 0;
}
