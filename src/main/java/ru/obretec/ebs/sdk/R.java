package ru.obretec.ebs.sdk;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int ebs_sdk_app_name = 2131755070;
        public static final int ebs_sdk_missing_package_dialog_cancel = 2131755071;
        public static final int ebs_sdk_missing_package_dialog_install = 2131755072;
        public static final int ebs_sdk_missing_package_dialog_text = 2131755073;

        private string() {
        }
    }
}
