/*
 * Lets the user edit one color with three seek bars for red, green and blue, showing each channel
 * in hex and tinting a sample text with the mix. The arguments carry the starting value, the color
 * group (type) and the index within it. The starting channels are kept so the neutral button can
 * put the bars back, and the positive button hands the result to ColorDialogApplyListener.
 */
package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressLint("ValidFragment")
public class ColorDialog extends DialogFragment {
	  ColorDialog(SettingsActivityPro settingsActivityPro) {
		settingsActivity = settingsActivityPro;
	}

	private TextView redLabel;
	  private TextView greenLabel;
	  private TextView blueLabel;
	  SeekBar greenSeekBar;
	  SeekBar redSeekBar;
	  SeekBar blueSeekBar;
	  int initialRed;
	  int initialGreen;
	  int initialBlue;
	  final SettingsActivityPro settingsActivity;
	  /**
	   * Which color group and entry are being edited; both index the stored colors and the
	   * settings views.
	   */
	  int colorType;
	  int colorIndex;
	  
	  /**
	   * Hex has no leading zero: progress 5 shows as 5, and 250 as fa.
	   */
	  final void updateColorLabels() {
		  redLabel.setText(this.getString(
				  R.string.color_dialog_red)+Integer.toHexString(redSeekBar.getProgress()));
		  greenLabel.setText(this.getString(
				  R.string.color_dialog_green)+Integer.toHexString(greenSeekBar.getProgress()));
		  blueLabel.setText(getString(
				  R.string.color_dialog_blue)+Integer.toHexString(blueSeekBar.getProgress()));
	  }
	  
	  /**
	   * Packs the bars into an opaque ARGB int: red 0x12, green 0x34 and blue 0x56 give
	   * 0xFF123456, as long as each progress stays below 0x100.
	   */
	  final int currentColor() {
          return 0xFF000000 + redSeekBar.getProgress() * 0x010000
                  + greenSeekBar.getProgress() * 0x0100 + blueSeekBar.getProgress();
	  }
	  
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

	    AlertDialog.Builder builder = new AlertDialog.Builder(
	        getActivity());
	    builder.setTitle(R.string.color_dialog_title);
	    LinearLayout view = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.colordialog, null);
	    builder.setView(view);

	     Bundle b = getArguments();
	         	  redSeekBar = (SeekBar) view.findViewById(R.id.redSeekBar);
	         	  greenSeekBar = (SeekBar) view.findViewById(R.id.greenSeekBar);
	         	  blueSeekBar = (SeekBar) view.findViewById(R.id.blueSeekBar);

	         	  redLabel = (TextView) view.findViewById(R.id.colorRedTextView);
	         	  greenLabel = (TextView) view.findViewById(R.id.colorGreenTextView);
	         	  blueLabel = (TextView) view.findViewById(R.id.colorBlueTextView);

	          	  ColorSeekBarListener seekBarListener = new ColorSeekBarListener(this);
	          	  redSeekBar.setOnSeekBarChangeListener(seekBarListener);
	          	  greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
	          	  blueSeekBar.setOnSeekBarChangeListener(seekBarListener);

	          	  int color=b.getInt("value");
	         	  // Dropping the alpha byte keeps the value non-negative for the divisions below:
	         	  // 0xFF123456 becomes 0x123456, which splits into red 0x12, green 0x34 and blue
	         	  // 0x56.
	         	  color&=0xFFFFFF;
	         	  int red = Math.abs((color/(0x010000) )%0x100);
	         	  int green = (color/(0x0100))%0x100;
	         	  int blue = (color)%0x100;         	  

	         	  colorType = b.getInt("type");
	         	  colorIndex = b.getInt("color");
	         	  
	         	  initialRed=red;
	         	  initialGreen=green;
	         	  initialBlue=blue;
	         	  // Labels and bars are looked up first because setProgress can fire the shared
	         	  // listener, which reads them.
	         	  redSeekBar.setProgress(red);
	         	  greenSeekBar.setProgress(green);
	         	  blueSeekBar.setProgress(blue);
	         
	         	  // Called directly because setProgress fires no callback when the progress is
	         	  // unchanged.
	         	  updateColorLabels();
	         	  

	    builder.setNeutralButton(
	            R.string.reset_button,
	            new ColorDialogResetListener(this));
	    builder.setPositiveButton(
	            R.string.close_button,
	            new ColorDialogApplyListener(this));
	    
	    return builder.create();
	  }

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog d = (AlertDialog)getDialog();
		// Buttons exist only after super.onStart has shown the dialog. A View listener set
		// straight on the button replaces the reset handler and keeps the dialog open after the
		// click.
		if(d !=null) {
			Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
			neutral.setOnClickListener(new ColorDialogRevertListener(this));
			
		}
		
	}
	  
}
