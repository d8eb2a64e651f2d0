/*
 * Base for the app's fragments: it turns a finished file save into a toast, maps measurement unit
 * types to display strings, opens activities with a title extra, and forwards visibility changes
 * to two abstract hooks. A save result travels from sendMsg, which may run on any thread, through
 * a Bundle under the FILE_PATH key to mHandler. mHandler shows the toast on the thread whose
 * Looper created it, using the application context kept by onAttach. The handler therefore relies
 * on onAttach having run before its first message is handled.
 */
package cn.net.zalvotia.clamptable.fragments.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.utils.T;

public abstract class MyFragment extends Fragment {

    /**
     * Bundle key shared by sendMsg and the handler; both sides must use the same key for the path
     * to arrive.
     */
    private static final String FILE_PATH = "FILE_PATH";
    private static final String TAG = MyFragment.class.getSimpleName();

    /**
     * The application context, kept from onAttach so that a save finishing after the fragment
     * has left its activity can still show its toast.
     */
    private Context mContext;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the fragment, and handleMessage runs there whichever thread called sendMsg.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bd = msg.getData();
            String path = bd.getString(FILE_PATH);
            // A null or empty path is the failure signal, which matches savers that return null
            // when writing fails.
            if (TextUtils.isEmpty(path)) {
                T.showShort(mContext, R.string.save_failed);
            } else {
                // The success string and the path are joined directly, with no separator added
                // here.
                StringBuffer sb = new StringBuffer()
                        .append(mContext.getResources().getString(R.string.save_success))
                        .append(path);
                T.showLong(mContext, sb);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context.getApplicationContext();
    }

    /**
     * Posts the result of a save: pass null or an empty string to report failure, or the saved
     * file's path to report success. Only the path travels in the message, so any thread may call
     * this.
     */
    protected void sendMsg(String filePath) {
        Message msg = new Message();
        Bundle bd = new Bundle();
        bd.putString(FILE_PATH, filePath);
        msg.setData(bd);
        mHandler.sendMessage(msg);
    }

    /**
     * Maps a unit type to its localized label by resource lookup; DIODE_V and the UNKNOWN types
     * reach the default branch and give an empty string. A null unitType throws from the switch.
     */
    protected static String getTypeStr(Config.UnitType unitType, Context context) {
        String typeStr = "";
        switch (unitType) {
            case ACV_V:
                typeStr = context.getResources().getString(R.string.acv_v);
                break;
            case DCV_V:
                typeStr = context.getResources().getString(R.string.dcv_v);
                break;
            case ACV_MV:
                typeStr = context.getResources().getString(R.string.acv_mv);
                break;
            case DCV_MV:
                typeStr = context.getResources().getString(R.string.dcv_mv);
                break;
            case OHM:
                typeStr = context.getResources().getString(R.string.ohm);
                break;
            case KOHM:
                typeStr = context.getResources().getString(R.string.kohm);
                break;
            case ACA_uA:
                typeStr = context.getResources().getString(R.string.aca_ua);
                break;
            case DCA_uA:
                typeStr = context.getResources().getString(R.string.dca_ua);
                break;
            case ACA_mA:
                typeStr = context.getResources().getString(R.string.aca_ma);
                break;
            case DCA_mA:
                typeStr = context.getResources().getString(R.string.dca_ma);
                break;
            case ACA_A:
                typeStr = context.getResources().getString(R.string.aca_a);
                break;
            case DCA_A:
                typeStr = context.getResources().getString(R.string.dca_a);
                break;
            case FRE_kHz:
                typeStr = context.getResources().getString(R.string.fre_khz);
                break;
            case FRE_MHz:
                typeStr = context.getResources().getString(R.string.fre_mhz);
                break;
            case FRE_Hz:
                typeStr = context.getResources().getString(R.string.fre_hz);
                break;
            case CAP_nF:
                typeStr = context.getResources().getString(R.string.cap_nf);
                break;
            case CAP_uF:
                typeStr = context.getResources().getString(R.string.cap_uf);
                break;
            case MOHM:
                typeStr = context.getResources().getString(R.string.mohm);
                break;
            case TMP_C:
                typeStr = context.getResources().getString(R.string.tmp);
                break;
            case DUTY:
                typeStr = context.getResources().getString(R.string.duty);
                break;
            default:
                break;
        }
        return typeStr;
    }

    /**
     * Needs the fragment to be attached, since the Intent is built from getActivity(); the title
     * travels as a string extra under Config.ACTIVITY_TITLE.
     */
    protected void openActivity(Class<?> cls, String title) {
        Intent i = new Intent(getActivity(), cls);
        i.putExtra(Config.ACTIVITY_TITLE, title);
        startActivity(i);
    }

    /**
     * Each visibility change reaches exactly one of the two hooks, after the superclass has
     * recorded it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible();
        } else {
            inVisible();
        }
    }

    protected abstract void visible();

    protected abstract void inVisible();
}
