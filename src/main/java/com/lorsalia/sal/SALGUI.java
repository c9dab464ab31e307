/*
 * Opens a 640x480 OpenGL window, then decodes a compressed recording through FeatureExtractor
 * while acting as both of its listener types. The ECG_AVE and PPG_AVE float inspection buffers are
 * copied into two 256-point arrays and redrawn as line strips inside the callback itself. Other
 * buffers, measurement sets and quality updates are only printed to standard error. main calls
 * initialize before processing and destroy afterwards, and when initialize fails nothing is
 * processed.
 */
package com.lorsalia.sal;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.Display;

public class SALGUI implements FeatureExtractor.OnUpdateListener, FeatureInterpreter.OnUpdateListener {
	/**
	 * located_modes receives every mode the display reports; fixed_modes holds the exact-match
	 * lookups made by findFixedModes.
	 */
	private DisplayMode[] located_modes;
	private DisplayMode[] fixed_modes;
	private int window_y, window_x;
	/**
	 * Plot traces of 256 samples each. render maps the range 0..1 onto the full window height, so
	 * values outside that range fall off-screen.
	 */
	private float [] ppgValues;
	private float [] ecgValues;
	private boolean plotDirty;
	
	public SALGUI() {
		fixed_modes = new DisplayMode[10];
		ppgValues = new float[256];
		ecgValues = new float[256];
		plotDirty = false;
	}
    
    /**
     * Fills slots 0 to 8 with three resolutions, each at 16, 24 and 32 bits per pixel. Slot 9
     * stays null, as does any slot with no matching mode.
     */
    private void findFixedModes() {
		fixed_modes[0] = getDisplayMode(640, 480, 16, -1);
		fixed_modes[1] = getDisplayMode(640, 480, 24, -1);
		fixed_modes[2] = getDisplayMode(640, 480, 32, -1);
		fixed_modes[3] = getDisplayMode(800, 600, 16, -1);
		fixed_modes[4] = getDisplayMode(800, 600, 24, -1);
		fixed_modes[5] = getDisplayMode(800, 600, 32, -1);
		fixed_modes[6] = getDisplayMode(1024, 768, 16, -1);	    
		fixed_modes[7] = getDisplayMode(1024, 768, 24, -1);
		fixed_modes[8] = getDisplayMode(1024, 768, 32, -1);
    }

    private DisplayMode getDisplayMode(int width, int height, int bpp, int freq) {
    	DisplayMode[] modes = null;
    	try {
    		// Minimum and maximum are passed equal, so only modes with exactly this size and depth
    		// qualify, and the first match is returned.
    		modes = Display.getAvailableDisplayModes(width, height, width, height, bpp, bpp, freq, freq);
    		if (modes==null || modes.length==0) System.out.println("Problem retrieving mode with " + width + "x" + height + "x" + bpp + "@" + freq);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		System.out.println("Problem retrieving mode with " + width + "x" + height + "x" + bpp + "@" + freq);
    	}
    	if (modes == null || modes.length == 0) return null;
    	return modes[0];
    }

    /**
     * By SubjectInfo's parameter order, the subject is age 39, height 184 cm, weight 65 kg and
     * female. The first argument, if any, replaces the default input path.
     */
    public static void main(String[] args) {
    	System.err.println("GUI");
    	SubjectInfo subject = new SubjectInfo(39, 184, 65, true);
    	SALGUI sal = new SALGUI();
    	if (sal.initialize()) {
    		sal.processCompressedFile(args.length > 0 ? args[0] : "../libsal/codec/testdata/Alex-compressed.bin", subject);
    		sal.destroy();
    	}
    }
    
    private void processCompressedFile(String fileName, SubjectInfo subject) {
        try {
            FeatureExtractor fx = new FeatureExtractor(fileName, true, subject);
            fx.setFeatureExtractionListener(this);
            fx.setFeatureInterpretationListener(this);
            try {
                fx.processAll();
            } catch (EOFException e) {
                // the normal end of the file
            } finally {
                // stop() runs even after EOFException or an IOException, closing the stream and
                // releasing native state; an IOException it throws reaches the outer catch.
                fx.stop();
            }
            
        } catch (FileNotFoundException e) {
        	System.err.println("File not found: " + e);
        }
        catch (IOException e) {
        	System.err.println("Error reading file: " + e);
        }
        catch (InterruptedException e) {
        	System.err.println("Interrupted: " + e);
        }
    }
    
    private void render() {
		// Display.update swaps buffers first, so it shows what the previous call drew; the strips
		// drawn below appear on the next call.
		org.lwjgl.opengl.Display.update();
		
		GL11.glClearColor(0f, 0f, 0f, 0f);
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		GL11.glLoadIdentity();
		
		GL11.glLineWidth(2);
		
		int i;
		
		// DRAW PPG
		GL11.glColor3f(1.0f, 0.0f, 0.0f);	// red
		GL11.glBegin(GL11.GL_LINE_STRIP);
			for (i=0; i<ppgValues.length; i++) {
				// x runs from -1 at i=0 to 0.9921875 at i=255 (255*2/256-1); a y of 0.5 maps to 0,
				// and a y of 1 maps to the top edge.
				float y_val = ppgValues[i];
				// map into normalized device coordinates [-1, 1]
				GL11.glVertex2f(i*2f/ppgValues.length - 1f, y_val*2f/1f - 1f);
			}
		GL11.glEnd();
		
		// DRAW ECG
		GL11.glColor3f(0.3f, 0.3f, 1.0f);	// blue
		GL11.glBegin(GL11.GL_LINE_STRIP);
			for (i=0; i<ecgValues.length; i++) {
				float y_val = ecgValues[i];
				// map into normalized device coordinates [-1, 1]
				GL11.glVertex2f(i*2f/ecgValues.length - 1f, y_val*2f/1f - 1f);
			}
		GL11.glEnd();

		plotDirty = false;
		GL11.glFlush();
    }

    public void destroy() {
		org.lwjgl.opengl.Display.destroy();
    }

    public boolean initialize() {
    	boolean init_okay = true;
    	try {
    		located_modes = org.lwjgl.opengl.Display.getAvailableDisplayModes();
    		System.out.println("Found " + located_modes.length + " display modes");
    		findFixedModes();
    		
    		// Its boolean result is not checked, so a failure here is only printed, and initialize
    		// still returns true if create succeeds.
    		setDefaultDisplayMode();
	    	
	    	window_y = 100;
	    	window_x = 100;
	    	org.lwjgl.opengl.Display.setLocation(window_x, window_y);
	    	org.lwjgl.opengl.Display.create();
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		init_okay = false;
    	}
    	
    	return init_okay;
    }
    
	public void onInspectionBuffer(String id, IntBuffer data) {
	}
	
	public void onInspectionBuffer(String id, FloatBuffer data) {
		if (id.equals("ECG_AVE")) {
			// Copies all remaining floats into the array starting at index 0. More than 256 makes
			// get throw IndexOutOfBoundsException, and fewer leaves older values in the tail.
			data.get(ecgValues, 0, data.remaining());
			plotDirty = true;
			render();
		} else if (id.equals("PPG_AVE")) {
			data.get(ppgValues, 0, data.remaining());
			plotDirty = true;
			render();
		}
	}

	public void onInspectionBuffer(String id, DoubleBuffer data) {
		System.err.println("Inspection<double>: " + id + " (" + data.remaining() + ")");
	}
	
	public void onMeasurementSetUpdated(MeasurementSet measurements) {
		System.err.println("Measurements (auto-triggered):\n" + measurements);
	}
	
	public void onQualityUpdated(int quality, int progress, int ind) {
		System.err.println("[quality: " + quality + "/255 progress: " +  progress + "%]");
	}
	
	/**
	 *
	 * @return true if setting the display mode succeeded
	 */
	protected boolean setDefaultDisplayMode() {
		boolean success = true;
		
		try {
			// Collects every 640x480 mode. setDisplayMode then picks one that matches the listed
			// properties, with the bit depth taken from the display's current mode.
			DisplayMode[] modes = Display.getAvailableDisplayModes(640, 480, -1, -1, -1, -1, -1, -1);
			Display.setDisplayMode(modes, new String[] {
					"width=640",
					"height=480",
					"freq=60",
					"bpp=" + org.lwjgl.opengl.Display.getDisplayMode().getBitsPerPixel()
			});
		}
		catch(Exception err) {
			err.printStackTrace();
			success = false;
		}
		
		return success;
	}	
}
