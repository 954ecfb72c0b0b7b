package com.seldaria.anwriter.pro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.n;
import android.support.v7.a.aa;
import android.support.v7.a.ab;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressLint("ValidFragment")
class ColorDialog extends n {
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
	  int colorType;
	  int colorIndex;
	  
	  final void updateColorLabels() {
		  redLabel.setText(this.a(
				  R.string.color_dialog_red)+Integer.toHexString(redSeekBar.getProgress()));
		  greenLabel.setText(this.a(
				  R.string.color_dialog_green)+Integer.toHexString(greenSeekBar.getProgress()));
		  blueLabel.setText(a(
				  R.string.color_dialog_blue)+Integer.toHexString(blueSeekBar.getProgress()));
	  }
	  
	  /**
	   * Builds an opaque ARGB int. Example: red 0x12, green 0x34, blue 0x56 gives 0xFF123456.
	   */
	  final int currentColor() {
          return 0xFF000000 + redSeekBar.getProgress() * 0x010000
                  + greenSeekBar.getProgress() * 0x0100 + blueSeekBar.getProgress();
	  }
	  
	@Override
	public Dialog c(Bundle savedInstanceState) {

	    ab builder = new ab(
	        i());
	    builder.a(R.string.color_dialog_title);
	    LinearLayout view = (LinearLayout) i().getLayoutInflater().inflate(R.layout.colordialog, null);
	    builder.b(view);

	     Bundle b = h();
	         	  redSeekBar = (SeekBar) view.findViewById(R.id.redSeekBar);
	         	  greenSeekBar = (SeekBar) view.findViewById(R.id.greenSeekBar);
	         	  blueSeekBar = (SeekBar) view.findViewById(R.id.blueSeekBar);

	         	  redLabel = (TextView) view.findViewById(R.id.colorRedTextView);
	         	  greenLabel = (TextView) view.findViewById(R.id.colorGreenTextView);
	         	  blueLabel = (TextView) view.findViewById(R.id.colorBlueTextView);

	          	  ColorSeekBarListener t = new ColorSeekBarListener(this);
	          	  redSeekBar.setOnSeekBarChangeListener(t);
	          	  greenSeekBar.setOnSeekBarChangeListener(t);
	          	  blueSeekBar.setOnSeekBarChangeListener(t);

	          	  int color=b.getInt("value");
	         	  // Drops the alpha byte before the color is split into channels.
	         	  color&=0xFFFFFF;
	         	  // Splits the value into channels. Example: 0x123456 gives red 0x12, green 0x34,
	         	  // blue 0x56.
	         	  int red = Math.abs((color/(0x010000) )%0x100);
	         	  int green = (color/(0x0100))%0x100;
	         	  int blue = (color)%0x100;         	  

	         	  colorType = b.getInt("type");
	         	  colorIndex = b.getInt("color");
	         	  
	         	  // Keeps the starting channels so the neutral button can restore them.
	         	  initialRed=red;
	         	  initialGreen=green;
	         	  initialBlue=blue;
	         	  redSeekBar.setProgress(red);
	         	  greenSeekBar.setProgress(green);
	         	  blueSeekBar.setProgress(blue);
	         
	         	  updateColorLabels();
	         	  

	    builder.c(
	            R.string.reset_button,
	            new ColorDialogResetListener(this));
	    builder.a(
	            R.string.close_button,
	            new ColorDialogApplyListener(this));
	    
	    return builder.b();
	  }

	@Override
	public void d() {
		super.d();
		aa d = (aa)a();
		if(d !=null) {
			Button neutral = d.a(aa.BUTTON_NEUTRAL);
			neutral.setOnClickListener(new ColorDialogRevertListener(this));
			
		}
		
	}
	  
}
