/*
 * Collects a comment and returns it to the caller as the "comment" extra with RESULT_OK, which
 * TravelComment3.onActivityResult posts as a reply. initActivity builds a custom title bar with
 * the left button hidden and the right button as send.
 */
package com.brilazo.mobi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brilazo.mobi.R;

public class TravelComment4 extends BaseActivity implements View.OnClickListener{

	private EditText et;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void initActivity(){
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.layout_travel_comment);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);
		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		et = (EditText) findViewById(R.id.et_content);
		left_Button.setVisibility(View.GONE);
		title_Text.setText("游记评论");
		left_Button.setVisibility(View.GONE);
		right_Button.setText("发送");
		right_Button.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			// The text is trimmed before the checks, so whitespace-only input counts as empty and
			// the 140 limit excludes surrounding spaces. On either error the screen stays open.
			String text = et.getText().toString().trim();
			if(text.equals("")){
				Dialog.createNewDialog(TravelComment4.this, "请输入评论的内容");
			}else if(text.length()>140){
				Dialog.createNewDialog(TravelComment4.this, "评论内容不能超过140字");
			}else{
				// The intent only carries the result for setResult; no activity is started from
				// it.
				Intent intent = new Intent(TravelComment4.this, TravelComment3.class);
				intent.putExtra("comment", text);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;

		default:
			break;
		}
		
	}
	
	
}
