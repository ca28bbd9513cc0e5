/*
 * Validates the registration form and sends a REG request with race, gender, name and password.
 * Once the request is sent, the password is saved locally.
 */
package com.ixlaren.android.pe.activity;

import android.view.View;
import android.widget.Toast;

import com.ixlaren.android.pe.R;
import com.ixlaren.android.pe.data.MessageUtil;

import java.util.HashMap;
import java.util.Map;

class RegisterSubmitClickListener implements View.OnClickListener {
    final RegisterActivity activity;

    RegisterSubmitClickListener(RegisterActivity registerActivity) {
        this.activity = registerActivity;
    }

    public void onClick(View view) {
        String name = this.activity.charNameInput.getText().toString().trim();
        String password = this.activity.passwordInput.getText().toString().trim();
        Map request = new HashMap();
        // Checks run in the order name, race, gender, password, and only the first failure shows a
        // toast. Race and gender stay negative until a radio choice sets them.
        if (name.length() == 0) {
            MessageUtil.makeToast(this.activity, R.string.reg_name_empty, Toast.LENGTH_SHORT).show();
        } else if (this.activity.race < 0) {
            MessageUtil.makeToast(this.activity, R.string.reg_race_empty, Toast.LENGTH_SHORT).show();
        } else if (this.activity.gender < 0) {
            MessageUtil.makeToast(this.activity, R.string.reg_gender_empty, Toast.LENGTH_SHORT).show();
        } else if (password.length() < 6) {
            MessageUtil.makeToast(this.activity, R.string.reg_password_empty, Toast.LENGTH_SHORT).show();
        } else {
            request.put("OP", "REG");
            // Race is sent one higher than stored: east 0 becomes 1 and west 1 becomes 2.
            request.put("WO", this.activity.race + 1);
            request.put("GE", this.activity.gender);
            request.put("NA", name);
            request.put("PASS", password);
            this.activity.connection.send(request);
            this.activity.gameData.savePassword(password);
        }
    }
}
