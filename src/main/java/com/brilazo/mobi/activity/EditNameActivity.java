/*
 * Edits a personal signature, prefilled from the PersonalName extra, and returns the trimmed text
 * as personalSignature with RESULT_OK. A TextWatcher counts the characters left or over the
 * 35-character limit. It greys out and disables the done button when the text is over the limit or
 * is only whitespace. An empty signature is returned as an empty string, with no default
 * substituted.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilazo.mobi.R;

public class EditNameActivity extends BaseActivity {
	EditText autograph_Text;
	Button leftButton;
	Button rightButton;
	ImageView imageView;
	TextView titleTextView;
	LinearLayout layout;
	String personalName;
	private TextView inputInfoText;
	private int maxLength=35;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.layout_edit_personal_name);
		personalName=this.getIntent().getStringExtra("PersonalName");
		// The length is read before a null name is replaced with "", so a missing extra counts as
		// 0.
		final int lenss=personalName==null?0:personalName.length();
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		titleTextView = (TextView) findViewById(R.id.title_text);
		leftButton = (Button) findViewById(R.id.left_button);
		rightButton = (Button) findViewById(R.id.right_button);
		imageView = (ImageView) findViewById(R.id.title_img);
		layout=(LinearLayout) findViewById(R.id.title_layout);
		if(personalName==null){
			personalName="";
		}
		imageView.setVisibility(View.INVISIBLE);
		titleTextView.setText("编辑个人签名");
		leftButton.setText("返回");
		rightButton.setText("完成");
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditNameActivity.this.finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// autograph_Text is assigned further down in onCreate; this listener runs only on
				// a later click, so the field is set by then.
				if(autograph_Text.getText().toString().trim().length()<=maxLength){
					Intent intent=new Intent();
					intent.putExtra("personalSignature", autograph_Text.getText().toString().trim());
					EditNameActivity.this.setResult(RESULT_OK, intent);
					EditNameActivity.this.finish();
				}
			}
		});
		autograph_Text = (EditText) findViewById(R.id.et_content);
		inputInfoText = (TextView) findViewById(R.id.input_info_text);
		// For example, a 10-character signature starts the counter at 25 left.
		int write=maxLength-lenss;
		inputInfoText.setTextColor(Color.GRAY);
		inputInfoText.setText("还可以输入"+write+"个字");
		if(!personalName.equals("")){
			autograph_Text.setText(personalName);
			// Puts the cursor at the end of the prefilled signature.
			autograph_Text.setSelection(lenss);
		}else{
			autograph_Text.setText("");
		}
		autograph_Text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// textLength counts spaces and textLengths does not; together they detect input
				// made only of whitespace.
				int textLength = autograph_Text.getText().toString().length();
				int textLengths = autograph_Text.getText().toString().trim().length();
				int len=maxLength-textLength;
			     int lens=textLength-maxLength;
				if (textLength <= maxLength) {
					// Text made only of whitespace disables the button, while a fully empty field
					// stays clickable and returns an empty signature.
					if (textLengths == 0&&textLength!=0) {
							rightButton.setClickable(false);
							inputInfoText.setText("还可以输入"+len+"个字");
							inputInfoText.setTextColor(Color.GRAY);
							rightButton
									.setBackgroundResource(R.drawable.notclickable);
							rightButton.setTextColor(Color.GRAY);
					}
					else {
						rightButton.setClickable(true);
						inputInfoText.setText("还可以输入"+len+"个字");
						inputInfoText.setTextColor(Color.GRAY);
						rightButton
								.setBackgroundResource(R.drawable.verify_selector);
						rightButton.setTextColor(Color.WHITE);
					}
				} else {
					// For example, 40 characters show 5 over in red and the button is disabled.
					inputInfoText.setText("已经超出"+lens+"个字");
					inputInfoText.setTextColor(Color.RED);
					rightButton
							.setBackgroundResource(R.drawable.notclickablea);
					rightButton.setTextColor(Color.GRAY);
					rightButton.setClickable(false);
				}
			}

		});
	}
}
