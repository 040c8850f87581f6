/*
 * A dialog that asks for a free-text reason and passes it to the caller's ReadyListener when OK is
 * pressed, then dismisses itself. Cancel only dismisses, without calling the listener. The name
 * given to the constructor is used only in the OK error log.
 */
package com.syviza.gamefree;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TextDialog extends Dialog {
	private String name;
	private ReadyListener readyListener;
	/**
	 * Assigned in onCreate; OKListener reads it, so OK depends on onCreate having run.
	 */
	EditText txtReason;

	public TextDialog(Context context, String name, ReadyListener readyListener) {
		super(context);
		this.name = name;
		this.readyListener = readyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_dialog);
		setTitle("Report Bad Game Data");

		Button buttonOK = (Button) findViewById(R.id.ok);
		Button buttonCancel = (Button) findViewById(R.id.cancel);

		buttonOK.setOnClickListener(new OKListener());
	
		txtReason = (EditText) findViewById(R.id.reason);

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					TextDialog.this.dismiss();
				} catch (Exception e) {}
	 		}
		});

	}

	private class OKListener implements android.view.View.OnClickListener {
	
		public void onClick(View v) {
			try {
				// ready runs before dismiss; if it throws, the dialog stays open and the error is
				// logged with name.
				readyListener.ready(String.valueOf(txtReason.getText()));
				TextDialog.this.dismiss();
			} catch (Exception e) {
				Log.e("TextDialog", "error=" + name + " " + e.getMessage());
			}
		}
	}

	/**
	 * Callback through which the caller receives the entered reason text.
	 */
	public interface ReadyListener {
		public void ready(String reason);
	}

}
