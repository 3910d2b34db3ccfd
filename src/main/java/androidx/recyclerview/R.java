package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public final static int fastScrollEnabled = 2130968756;
        public final static int fastScrollHorizontalThumbDrawable = 2130968757;
        public final static int fastScrollHorizontalTrackDrawable = 2130968758;
        public final static int fastScrollVerticalThumbDrawable = 2130968759;
        public final static int fastScrollVerticalTrackDrawable = 2130968760;
        public final static int layoutManager= 2130968812;
        public final static int reverseLayout = 2130968897;
        public final static int spanCount= 2130968932;
        public final static int stackFromEnd = 2130968938;
        public final static int recyclerViewStyle = 2130968894;

        private attr() {}
    }

    public static final class dimen {
        public final static int fastscroll_default_thickness = 2131165386;
        public final static int fastscroll_margin = 2131165387;
        public final static int fastscroll_minimum_range = 2131165388;
        public final static int item_touch_helper_max_drag_scroll_per_frame = 2131165396;
        public final static int item_touch_helper_swipe_escape_max_velocity = 2131165397;
        public final static int item_touch_helper_swipe_escape_velocity = 2131165398;
        private dimen() {}
    }

    public static final class id {
        public final static int item_touch_helper_previous_elevation = 2131362077;
        private id() {}
    }

    public static final class styleable {
        public final static int[] RecyclerView = {
                0x010100c4,
                0x010100eb,
                0x010100f1,
                0x7f0400b4,
                0x7f0400b5,
                0x7f0400b6,
                0x7f0400b7,
                0x7f0400b8,
                0x7f0400ec,
                0x7f040141,
                0x7f040164,
                0x7f04016a,
        };
        public final static int RecyclerView_android_clipToPadding = 1;
        public final static int RecyclerView_android_descendantFocusability = 2;
        public final static int RecyclerView_android_orientation = 0;
        public final static int RecyclerView_fastScrollEnabled = 3;
        public final static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public final static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public final static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public final static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public final static int RecyclerView_layoutManager = 8;
        public final static int RecyclerView_reverseLayout = 9;
        public final static int RecyclerView_spanCount = 10;
        public final static int RecyclerView_stackFromEnd = 11;
        private styleable() {}
    }
}
