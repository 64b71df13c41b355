/*
 * Holds the display choices TapsellAdActivity applies. It is Serializable so that it can travel as
 * an intent extra. The defaults are back enabled, no immersive mode, unlocked rotation and no
 * confirmation dialog.
 */
package ir.tapsell.sdk;

import java.io.Serializable;

public class TapsellShowOptions implements Serializable {

	public static final int ROTATION_UNLOCKED = 0;
	public static final int ROTATION_LOCKED_PORTRAIT = 1;
	public static final int ROTATION_LOCKED_LANDSCAPE = 2;

	private boolean backDisabled = false;
	private boolean immersiveMode = false;
	private int rotationMode = ROTATION_UNLOCKED;
	/**
	 * Only consulted when back is not disabled.
	 */
	private boolean showDialog = false;

	public boolean isBackDisabled() {
		return backDisabled;
	}

	public void setBackDisabled(boolean backDisabled) {
		this.backDisabled = backDisabled;
	}

	public boolean isImmersiveMode() {
		return immersiveMode;
	}

	public void setImmersiveMode(boolean immersiveMode) {
		this.immersiveMode = immersiveMode;
	}

	public int getRotationMode() {
		return rotationMode;
	}

	public void setRotationMode(int rotationMode) {
		this.rotationMode = rotationMode;
	}

	public boolean isShowDialog() {
		return showDialog;
	}

	public void setShowDialog(boolean showDialog) {
		this.showDialog = showDialog;
	}
}
