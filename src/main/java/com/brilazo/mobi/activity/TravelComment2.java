/*
 * Compose screen for replying to one comment, started for result by TravelComment. The send button
 * checks the text with the same empty and 140-character rules as the inline box, then returns the
 * trimmed text under "comment" with RESULT_OK and closes. The back button closes without setting a
 * result.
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

public class TravelComment2 extends BaseActivity {
	EditText et_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.layout_travel_comment);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.title);

		Button left_Button = (Button) findViewById(R.id.left_button);
		TextView title_Text = (TextView) findViewById(R.id.title_text);
		Button right_Button = (Button) findViewById(R.id.right_button);
		et_content = (EditText) findViewById(R.id.et_content);

		title_Text.setText("游记评论");
		left_Button.setVisibility(View.VISIBLE);
		right_Button.setVisibility(View.VISIBLE);

		left_Button.setText("返回");
		right_Button.setText("发送");
		left_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		right_Button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both checks use the trimmed text, so a string of only spaces is rejected as
				// empty.
				if (et_content.getText().toString().trim().equals("")) 
					Dialog.createNewDialog(TravelComment2.this,
							"请输入评论的内容");
				else if(et_content.getText().toString().trim().length() > 140)
					Dialog.createNewDialog(TravelComment2.this,
							"评论内容不能超过140字");
				else {

					Intent intent = new Intent(TravelComment2.this,
							TravelComment.class);

					Bundle bundle = new Bundle();
					bundle.putString("comment", et_content.getText().toString()
							.trim());

					intent.putExtras(bundle);
					// The caller reads the "comment" extra only when the result code is RESULT_OK.
					setResult(RESULT_OK, intent);

					finish();
				}
			}
		});

	}

}
