/*
 * Holds the account service host, a mutable static that ExampleActivity overwrites before init.
 */
package com.belsano.main;

class PassportConst {
    protected static String SDK_HOST = "https://passport.example";// 帐号服务地址
}
