package com.alvotro.cavu.api371;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Form to add a system or edit one. The "requestCode" extra tells which: ADD_SYSTEM_ID adds, any
 * other value edits the system given by the extras rowId, name, ipAddress, userName and password.
 * Save returns the four fields, and rowId when editing, to SystemList.onActivityResult.
 */
public class SystemAddEdit extends Activity {

	private EditText nameEdit;
	private EditText ipAddressEdit;
	private EditText userNameEdit;
	private EditText passwordEdit;

	private boolean editing;
	private int rowId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_add_edit);
		nameEdit = (EditText) findViewById(R.id.system_name_edit);
		ipAddressEdit = (EditText) findViewById(R.id.system_ip_address_edit);
		userNameEdit = (EditText) findViewById(R.id.system_user_name_edit);
		passwordEdit = (EditText) findViewById(R.id.system_password_edit);

		Intent intent = getIntent();
		editing = intent.getIntExtra("requestCode", SystemList.ADD_SYSTEM_ID) != SystemList.ADD_SYSTEM_ID;
		if (editing) {
			// SystemList puts rowId as an int and reads it back with getInt.
			rowId = intent.getIntExtra("rowId", -1);
			nameEdit.setText(intent.getStringExtra("name"));
			ipAddressEdit.setText(intent.getStringExtra("ipAddress"));
			userNameEdit.setText(intent.getStringExtra("userName"));
			passwordEdit.setText(intent.getStringExtra("password"));
		}

		findViewById(R.id.system_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("name", nameEdit.getText().toString());
				result.putExtra("ipAddress", ipAddressEdit.getText().toString());
				result.putExtra("userName", userNameEdit.getText().toString());
				result.putExtra("password", passwordEdit.getText().toString());
				if (editing)
					result.putExtra("rowId", rowId);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.system_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}
