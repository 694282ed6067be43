package net.ixtano.hibalance.cn;

import android.app.Application;

/**
 * <pre>
 * Application类，最先执行。
 * </pre>
 *
 */
public class HiBalanceApplication extends Application {

}
