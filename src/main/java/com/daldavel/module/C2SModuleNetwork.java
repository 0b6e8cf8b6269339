package com.daldavel.module;

/**
 * Network settings of the modules and the login and update replies of the account server.
 */
public class C2SModuleNetwork {
    /**
     * Set from the "Sns" arguments of C2SModuleSocial.Initialize.
     */
    public static boolean useStaging = false;
    public static boolean isShowLog = false;

    /**
     * A login reply: the error number, the account's vid and session key, and the block notice
     * shown when the account is blocked.
     */
    public static class ResponseLoginData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public String block_action;
        public String block_customerLink;
        public String block_customerButton;
    }

    /**
     * An account update reply; it carries the same fields as a login reply.
     */
    public static class ResponseUpdateData {
        public int errno;
        public String vid;
        public String sessionkey;
        public String block_title;
        public String block_message;
        public String block_button;
        public String block_action;
        public String block_customerLink;
        public String block_customerButton;
    }
}
