/*
 * Application exception carrying a fixed user-facing message: not connected to the internet, check
 * network settings.
 */
package org.ixnozo.question.exception;

public class NetworkUnAvailableException extends  ApplicationException {

    public NetworkUnAvailableException() {
        super("未连接到互联网,请检查网络设置");
    }



}
