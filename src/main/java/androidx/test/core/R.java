package androidx.test.core;

public final class R {
    private R() {}

    public static final class id {
        public final static int view_tree_lifecycle_owner = 2131362414;
        private id() {}
    }
}
