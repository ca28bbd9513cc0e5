package com.ixlaren.android.pe.activity;

import android.view.View;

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
        String trim = this.activity.charNameInput.getText().toString().trim();
        String trim2 = this.activity.passwordInput.getText().toString().trim();
        Map hashMap = new HashMap();
        // Checks run in order and only the first failure is shown. A negative race or gender means
        // none was picked.
        if (trim.length() == 0) {
            MessageUtil.makeToast(this.activity, (int) R.string.reg_name_empty, 0).show();
        } else if (this.activity.race < 0) {
            MessageUtil.makeToast(this.activity, (int) R.string.reg_race_empty, 0).show();
        } else if (this.activity.gender < 0) {
            MessageUtil.makeToast(this.activity, (int) R.string.reg_gender_empty, 0).show();
        } else if (trim2.length() < 6) {
            MessageUtil.makeToast(this.activity, (int) R.string.reg_password_empty, 0).show();
        } else {
            hashMap.put("OP", "REG");
            // Race is sent shifted by one, so 0 and 1 go out as 1 and 2. Gender is sent as is.
            hashMap.put("WO", this.activity.race + 1);
            hashMap.put("GE", this.activity.gender);
            hashMap.put("NA", trim);
            hashMap.put("PASS", trim2);
            this.activity.connection.send(hashMap);
            // The password is saved as soon as the request is sent, before any reply.
            this.activity.settings.savePassword(trim2);
        }
    }
}
