// Stand-in for the Android Support Library class android.support.v4.app.FragmentTransaction,
// written for this project: the operations are kept and run in order on commit.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private static final int OP_ADD = 1;
    private static final int OP_DETACH = 2;
    private static final int OP_ATTACH = 3;

    private static class Op {
        int cmd;
        Fragment fragment;
        int containerId;
        String tag;

        Op(int cmd, Fragment fragment, int containerId, String tag) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
            this.tag = tag;
        }
    }

    private final FragmentManager mManager;
    private final List<Op> mOps = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        return add(0, fragment, tag);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mOps.add(new Op(OP_ADD, fragment, containerViewId, tag));
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mOps.add(new Op(OP_DETACH, fragment, 0, null));
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mOps.add(new Op(OP_ATTACH, fragment, 0, null));
        return this;
    }

    /**
     * Applies the operations at once, in order. The support library's commit only schedules them
     * on the main thread, and commitNow applies them at once. With no saved-state check here,
     * commitAllowingStateLoss behaves the same as commit.
     */
    public int commit() {
        if (mCommitted) throw new IllegalStateException("commit already called");
        mCommitted = true;
        for (Op op : mOps) {
            if (op.cmd == OP_ADD) {
                mManager.addFragment(op.fragment, op.containerId, op.tag);
            } else if (op.cmd == OP_DETACH) {
                mManager.detachFragment(op.fragment);
            } else {
                mManager.attachFragment(op.fragment);
            }
        }
        return -1;
    }

    public int commitAllowingStateLoss() {
        return commit();
    }
}
