package androidx.coordinatorlayout;

public final class R {
    public static final class attr {
        public static int coordinatorLayoutStyle = 2130968852;
        public static int keylines = 2130969113;
        public static int layout_anchor = 2130969124;
        public static int layout_anchorGravity = 2130969125;
        public static int layout_behavior = 2130969126;
        public static int layout_dodgeInsetEdges = 2130969171;
        public static int layout_insetEdge = 2130969180;
        public static int layout_keyline = 2130969181;
        public static int statusBarBackground = 2130969481;

        private attr() {
        }
    }

    public static final class id {
        public static int bottom = 2131361893;
        public static int end = 2131361971;
        public static int left = 2131362103;
        public static int none = 2131362179;
        public static int right = 2131362213;
        public static int start = 2131362277;
        public static int top = 2131362337;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 2131952733;

        private style() {
        }
    }

    public static final class styleable {
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int[] CoordinatorLayout = {R.attr.keylines, R.attr.statusBarBackground};
        public static int[] CoordinatorLayout_Layout = {16842931, R.attr.layout_anchor, R.attr.layout_anchorGravity, R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline};

        private styleable() {
        }
    }

    private R() {
    }
}
