package org.fenronex.sfm;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int enc_file=0x7f020001;
        public static final int exit_down=0x7f020002;
        public static final int exit_on=0x7f020003;
        public static final int file=0x7f020004;
        public static final int file_open_down=0x7f020005;
        public static final int file_open_on=0x7f020006;
        public static final int file_view_bg=0x7f020007;
        public static final int folder=0x7f020008;
        public static final int home_down=0x7f020009;
        public static final int home_on=0x7f02000a;
        public static final int main=0x7f02000b;
        public static final int upper_folder_down=0x7f02000c;
        public static final int upper_folder_on=0x7f02000d;
    }
    public static final class id {
        public static final int buttonLayout=0x7f050005;
        public static final int cancelButton=0x7f05000c;
        public static final int currentPath=0x7f050004;
        public static final int currentPathLayout=0x7f050003;
        public static final int exitButton=0x7f050008;
        public static final int fileIcon=0x7f050000;
        public static final int fileName=0x7f050001;
        public static final int fileOpenButton=0x7f050009;
        public static final int fileViewLayout=0x7f050002;
        public static final int homeButton=0x7f050006;
        public static final int okButton=0x7f05000b;
        public static final int passwordText=0x7f05000a;
        public static final int upperFolderButton=0x7f050007;
    }
    public static final class layout {
        public static final int file_list_row=0x7f030000;
        public static final int file_view=0x7f030001;
        public static final int main=0x7f030002;
        public static final int password_dialog=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
