package net.ixnotix.gamenotes;

public final class R {
    private R() {}
    public static final class drawable {
        public static int ic_launcher_background = 0x7f070090;
        public static int ic_launcher_foreground = 0x7f070091;
        private drawable() {}
    }
    public static final class id {
        public static int btnAddImage = 0x7f080058;
        public static int btnClearMarkings = 0x7f080059;
        public static int btnDelete = 0x7f08005a;
        public static int btnDeleteImage = 0x7f08005b;
        public static int btnEdit = 0x7f08005c;
        public static int btnMark = 0x7f08005d;
        public static int btnSave = 0x7f08005e;
        public static int btnSaveMarkings = 0x7f08005f;
        public static int colorPalette = 0x7f080072;
        public static int drawingView = 0x7f080098;
        public static int editNoteBody = 0x7f08009e;
        public static int editNoteContent = 0x7f08009f;
        public static int editNoteTitle = 0x7f0800a0;
        public static int editPlatform = 0x7f0800a1;
        public static int editTitle = 0x7f0800a2;
        public static int fabAdd = 0x7f0800ad;
        public static int fabAddNote = 0x7f0800ae;
        public static int imageThumb = 0x7f0800d1;
        public static int recyclerGames = 0x7f080147;
        public static int recyclerImages = 0x7f080148;
        public static int recyclerNotes = 0x7f080149;
        public static int scrollNoteText = 0x7f080159;
        public static int seekBrushSize = 0x7f080174;
        public static int textNoteBody = 0x7f0801a9;
        public static int textNoteContent = 0x7f0801aa;
        public static int textNoteTitle = 0x7f0801ab;
        public static int textPlatform = 0x7f0801ac;
        public static int textTitle = 0x7f0801b0;
        public static int toolSection = 0x7f0801c0;
        public static int webNoteAsset = 0x7f0801d8;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_note = 0x7f0b001d;
        public static int activity_note_detail = 0x7f0b001e;
        public static int activity_note_edit = 0x7f0b001f;
        public static int activity_note_image = 0x7f0b0020;
        public static int dialog_add_game = 0x7f0b0031;
        public static int dialog_add_note = 0x7f0b0032;
        public static int item_game = 0x7f0b0033;
        public static int item_note = 0x7f0b0034;
        public static int item_note_image = 0x7f0b0035;
        private layout() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_fg = 0x7f0d0001;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0f001c;
        private string() {}
    }
    public static final class style {
        public static int Theme_GameNotes = 0x7f10021e;
        private style() {}
    }
}
