/*
 * Lets the user edit a home page name, prefilled from the MainName extra, and returns the trimmed
 * text as page_title with RESULT_OK. A TextWatcher shows how many characters are left or over the
 * 20-character limit. It greys out and disables the done button when the text is over the limit or
 * is only whitespace. If the trimmed name is blank when done is pressed, the result falls back to
 * a title built from the MainUserName extra.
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

public class EditMainActivity extends BaseActivity {
	EditText title_Text;
	Button leftButton;
	Button rightButton;
	ImageView imageView;
	TextView titleTextView;
	LinearLayout layout;
	String username;
	String mainNane="";
	private TextView inputInfoText;
	/**
	 * Applies to both the live counter and the length check when done is pressed.
	 */
	private int maxLength=20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.layout_edit_main_name);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		titleTextView=(TextView) findViewById(R.id.title_text);
		leftButton=(Button) findViewById(R.id.left_button);
		rightButton=(Button) findViewById(R.id.right_button);
		imageView=(ImageView) findViewById(R.id.title_img);
		layout=(LinearLayout) findViewById(R.id.title_layout);
		inputInfoText=(TextView) findViewById(R.id.input_info_text);
		mainNane=this.getIntent().getStringExtra("MainName");
		// A missing extra counts as length 0, so the counter starts at 20; for example, a name
		// "abc" shows 17 left.
		final int lenss=mainNane==null?0:mainNane.length();
		int write=maxLength-lenss;
		inputInfoText.setTextColor(Color.GRAY);
		inputInfoText.setText("还可以输入"+write+"个字");
		username=this.getIntent().getStringExtra("MainUserName");
		imageView.setVisibility(View.INVISIBLE);
		titleTextView.setText("编辑主页名称");
		leftButton.setText("返回");
		rightButton.setText("完成");
		title_Text=(EditText) findViewById(R.id.et_content);
		if(mainNane!=null&&!mainNane.equals("")){
			title_Text.setText(mainNane);
			// Puts the cursor at the end of the prefilled name.
			title_Text.setSelection(lenss);
		}else{
			title_Text.setText("");
		}
	
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditMainActivity.this.finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares the trimmed length with the limit; when it is over, pressing done does
				// nothing.
				if (title_Text.getText().toString().trim().length()<=maxLength){
					// A blank name returns the username-based default title rather than an empty
					// string.
					if(title_Text.getText().toString().trim().length()==0){
						Intent intent=new Intent();
						intent.putExtra("page_title", username+"的主页");
						EditMainActivity.this.setResult(RESULT_OK, intent);
						EditMainActivity.this.finish();
					}else{
						Intent intent=new Intent();
						intent.putExtra("page_title", title_Text.getText().toString().trim());
						EditMainActivity.this.setResult(RESULT_OK, intent);
						EditMainActivity.this.finish();
					}
				}
			}
		});
		
		title_Text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {

				// textLength counts spaces and textLengths does not; together they detect input
				// made only of whitespace.
				int textLength = title_Text.getText().toString().length();
				int textLengths = title_Text.getText().toString().trim().length();
				int len=maxLength-textLength;
			     int lens=textLength-maxLength;
				if (textLength <= maxLength) {
					// Text that is non-empty but all whitespace disables the button; for example,
					// three spaces show 17 left. A fully empty field takes the else branch and
					// stays clickable, because done then uses the default title.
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
					// Over the limit the count turns red; for example, 23 characters show 3 over
					// and the button is disabled.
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
