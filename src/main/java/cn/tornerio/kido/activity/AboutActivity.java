/*
 * Shows the about screen and tracks whether a newer app version exists. onCreate asks BaiduYunHttp
 * to fetch version data, which comes back to the handler as message 1102 carrying a JSON string.
 * The handler parses it into a VersionInfo, compares its sequence with the installed versionCode,
 * and sets both the code flag and the visibility of text_new. onClick reads that flag: with code 0
 * it reports the installed version as the latest, otherwise it hands the parsed info to
 * UpdateManager. If the update row is tapped before the reply arrives, code is still 0, so the
 * latest-version toast is shown.
 */
package cn.tornerio.kido.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.tornerio.kido.R;
import cn.tornerio.kido.baseactivity.BaseActivity;
import cn.tornerio.kido.bean.BaiduYunHttp;
import cn.tornerio.kido.entity.VersionInfo;
import cn.tornerio.kido.util.UpdateManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Type;

public class AboutActivity extends BaseActivity {

    @ViewInject(R.id.text_new)
    TextView text_new;

    /**
     * 1 once the fetched sequence is greater than the installed versionCode; 0 otherwise and
     * before any reply has been handled.
     */
    private int code = 0;
    /**
     * Filled by the 1102 reply. onClick passes it to UpdateManager only when code is 1, and that
     * only happens after info has been parsed.
     */
    private VersionInfo info = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        ViewUtils.inject(this);
        BaiduYunHttp.getUpdateManager(handler);

    }

    @Override
    protected void init() {
    }

    @OnClick({R.id.imageView_left, R.id.rela_lead, R.id.rela_fun, R.id.rela_help, R.id.rela_genxin})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageView_left:
                finish();
                break;
            case R.id.rela_lead:
                Intent intent = new Intent(AboutActivity.this, LeadAcitivity.class);
                intent.putExtra("type", 1);
                startActivity(intent);
                break;
            case R.id.rela_fun:
                startActivity(FuncationIntoductionActivity.class);
                break;
            case R.id.rela_help:
                startActivity(HelpActivity.class);
                break;
            case R.id.rela_genxin:
                if (code == 0) {
                    Toast.makeText(this, "此版本为最新版", Toast.LENGTH_SHORT).show();
                } else {
                    UpdateManager um = new UpdateManager(AboutActivity.this);
                    um.checkUpdate(info);
                }
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1102:
                    String json = (String) msg.obj;
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass captures the target type for Gson; for a
                    // non-generic class this matches passing VersionInfo.class.
                    Type type = new TypeToken<VersionInfo>() {
                    }.getType();
                    info = gson.fromJson(json, type);
                    PackageInfo pi = null;
                    try {
                        pi = getPackageManager().getPackageInfo(getPackageName(),
                                PackageManager.GET_CONFIGURATIONS);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    int versionCode = pi.versionCode;
                    // Example: installed versionCode 5 with sequence 6 shows the marker and sets
                    // code to 1, while sequence 5 or lower hides it and resets code to 0, so a
                    // later reply can clear an earlier result.
                    if (versionCode < info.getSequence()) {
                        text_new.setVisibility(View.VISIBLE);
                        code = 1;
                    } else {
                        // INVISIBLE keeps the marker's layout space, so the row does not shift
                        // when it toggles.
                        text_new.setVisibility(View.INVISIBLE);
                        code = 0;
                    }
                    break;
            }
        };
    };
}
