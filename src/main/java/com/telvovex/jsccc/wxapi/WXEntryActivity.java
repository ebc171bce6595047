/*
 * Reuses LoginWXEntryActivity unchanged under this app's wxapi package, adding no code.
 */
package com.telvovex.jsccc.wxapi;

import com.norvarel.open.biz.login.activity.LoginWXEntryActivity;

public class WXEntryActivity extends LoginWXEntryActivity {
}
