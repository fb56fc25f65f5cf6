package transition;

import android.animation.TimeInterpolator;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A transition made of child transitions. Most settings made on the set, such as the duration,
 * the interpolator, the listeners' targets and the start delay of the first children, are passed
 * on to each of its children. By default the children play together; {@link #setOrdering(int)}
 * can make them play in sequence.
 */
public class TransitionSet extends m_2 {

    /**
     * A flag used to indicate that the child transitions of this set
     * should all start at the same time.
     */
    public static final int ORDERING_TOGETHER = 0;

    /**
     * A flag used to indicate that the child transitions of this set are
     * played in sequence; when one child transition ends, the next child
     * transition begins.
     */
    public static final int ORDERING_SEQUENTIAL = 1;


    /**
     * Child transitions in play order; attachChild also sets each child's r to this set, and clone
     * rebuilds the list so the two sets never share children.
     */
    private ArrayList<m_2> transitions = new ArrayList<m_2>();

    private boolean playTogether = true;

    /**
     * Settings made on this set that are passed on to children added later:
     * 1 interpolator, 2 set through d0, 4 set through c0, 8 set through a0.
     */
    private int changeFlags = 0;

    /**
     * Set by the first child start and cleared when the last child ends, so f0 runs only once per
     * run of the set.
     */
    boolean started = false;

    /**
     * Sets the play order of this set's child transitions.
     *
     * @param ordering {@link #ORDERING_TOGETHER} to play this set's child
     *                 transitions together, {@link #ORDERING_SEQUENTIAL} to play the child
     *                 transitions in sequence.
     *
     * @return This transitionSet object.
     */
    public TransitionSet setOrdering(int ordering) {
        // Any value other than the two ORDERING constants throws, and the current ordering is left
        // unchanged.
        switch (ordering) {
            case ORDERING_SEQUENTIAL:
                playTogether = false;
                break;
            case ORDERING_TOGETHER:
                playTogether = true;
                break;
            default:
                throw new AndroidRuntimeException("Invalid parameter for TransitionSet " +
                        "ordering: " + ordering);
        }
        return this;
    }

    /**
     * Sets up listeners for each of the child transitions. This is used to
     * determine when this transition set is finished.
     */
    private void setupChildListeners() {
        // One listener is shared by all children; it counts their ends to tell when the whole set
        // has finished.
        TransitionSetListener listener = new TransitionSetListener(this);
        for (m_2 child: transitions) {
            child.a(listener);
        }
        // Must equal the number of children started in Y; each child end lowers it, and the set
        // ends at zero.
        pendingCount = transitions.size();
    }

    /**
     * Adds {@code transition} to the set of child transitions and passes on to it
     * the duration and the other settings already made on this set.
     *
     * @param transition A non-null transition to be added to the set.
     *
     * @return This TransitionSet object.
     */
    public TransitionSet addTransition(m_2 transition) {
        attachChild(transition);
        // A negative duration on this set is not passed on, so the child keeps its own duration.
        long duration = this.c;
        if (duration >= 0) {
            transition.Z(duration);
        }
        if ((changeFlags & 1) != 0) {
            transition.b0(t());
        }
        if ((changeFlags & 2) != 0) {
            transition.d0(x());
        }
        if ((changeFlags & 4) != 0) {
            transition.c0(w());
        }
        if ((changeFlags & 8) != 0) {
            transition.a0(s());
        }
        return this;
    }

    /**
     * Returns the number of child transitions in this TransitionSet.
     *
     * @return The number of child transitions in this TransitionSet.
     */
    public int getTransitionCount() {
        return transitions.size();
    }

    /**
     * Returns the child Transition at the specified position in the TransitionSet.
     *
     * @param index The position of the Transition to retrieve.
     *
     * @return The Transition at the specified position, or null if the
     * position is not within the bounds of the TransitionSet. No exceptions
     * are thrown for improper indices being set.
     */
    public m_2 getTransitionAt(int index) {
        if (index < 0 || index >= transitions.size()) {
            return null;
        }
        return transitions.get(index);
    }

    private void attachChild(m_2 transition) {
        transitions.add(transition);
        transition.r = this;
    }

    @Override
    public TransitionSet Z(long duration) {
        super.Z(duration);
        // Children get the duration only when the resulting c is non-negative, as in
        // addTransition.
        if (c >= 0 && transitions != null) {
            int numTransitions = transitions.size();
            for (int i = 0; i < numTransitions; ++i) {
                transitions.get(i).Z(duration);
            }
        }
        return this;
    }

    @Override
    public void R(View sceneRoot) {
        super.R(sceneRoot);
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).R(sceneRoot);
        }
    }

    @Override
    public void W(View sceneRoot) {
        super.W(sceneRoot);
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).W(sceneRoot);
        }
    }

    @Override
    public TransitionSet b0(TimeInterpolator interpolator) {
        // The flag is recorded so that children added later also receive t() in addTransition.
        changeFlags |= 1;
        if (transitions != null) {
            int numTransitions = transitions.size();
            for (int i = 0; i < numTransitions; ++i) {
                transitions.get(i).b0(interpolator);
            }
        }
        return (TransitionSet) super.b0(interpolator);
    }

    @Override
    void j(s_2 transitionValues) {
        super.j(transitionValues);
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).j(transitionValues);
        }
    }

    @Override
    public void a0(m_2.e_2 propagation) {
        super.a0(propagation);
        // Flag 8 makes addTransition pass s() on to children added later.
        changeFlags |= 8;
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).a0(propagation);
        }
    }

    @Override
    public void d0(p_2 epicenterCallback) {
        super.d0(epicenterCallback);
        // Flag 2 marks that d0 has been set on this set, for addTransition.
        changeFlags |= 2;
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            transitions.get(i).d0(epicenterCallback);
        }
    }

    @Override
    public void c0(g_2 pathMotion) {
        super.c0(pathMotion);
        // Flag 4 makes addTransition pass w() on to children added later.
        changeFlags |= 4;
        if (transitions != null) {
            for (int i = 0; i < transitions.size(); ++i) {
                transitions.get(i).c0(pathMotion);
            }
        }
    }

    @Override
    public TransitionSet a(m_2.f_2 listener) {
        return (TransitionSet) super.a(listener);
    }

    @Override
    public TransitionSet U(m_2.f_2 listener) {
        return (TransitionSet) super.U(listener);
    }

    @Override
    public TransitionSet V(View target) {
        // The target is removed from every child as well as from this set.
        for (int i = 0; i < transitions.size(); ++i) {
            transitions.get(i).V(target);
        }
        return (TransitionSet) super.V(target);
    }

    @Override
    public TransitionSet b(View target) {
        // The target is added to every child as well as to this set, so each child captures it.
        for (int i = 0; i < transitions.size(); ++i) {
            transitions.get(i).b(target);
        }
        return (TransitionSet) super.b(target);
    }

    @Override
    String g0(String indent) {
        String result = super.g0(indent);
        // Each nesting level indents its children by two more spaces.
        for (int i = 0; i < transitions.size(); ++i) {
            result += "\n" + transitions.get(i).g0(indent + "  ");
        }
        return result;
    }

    @Override
    public void h(s_2 transitionValues) {
        // Values are captured only for a view this set targets. Each child that also targets it
        // captures them and is recorded in transitionValues.c.
        if (H(transitionValues.b)) {
            for (m_2 child : transitions) {
                if (child.H(transitionValues.b)) {
                    child.h(transitionValues);
                    transitionValues.c.add(child);
                }
            }
        }
    }

    @Override
    public void k(s_2 transitionValues) {
        // Same rule as h: only children that target the view capture its values and are recorded.
        if (H(transitionValues.b)) {
            for (m_2 child : transitions) {
                if (child.H(transitionValues.b)) {
                    child.k(transitionValues);
                    transitionValues.c.add(child);
                }
            }
        }
    }

    @Override
    protected void Y() {
        // An empty set still reports a start and an end, so its listeners are never left waiting.
        if (transitions.isEmpty()) {
            f0();
            q();
            return;
        }
        setupChildListeners();
        // Sequential play: each child, when it ends, starts the next one. Only the first child is
        // started directly.
        if (!playTogether) {
            // Setup sequence with listeners
            for (int i = 1; i < transitions.size(); ++i) {
                m_2 previousTransition = transitions.get(i - 1);
                final m_2 nextTransition = transitions.get(i);
                previousTransition.a(new n_2() {
                    @Override
                    public void c(m_2 transition) {
                        nextTransition.Y();
                        // The one-shot listener removes itself, so a later run does not start the
                        // next child twice.
                        transition.U(this);
                    }
                });
            }
            m_2 firstTransition = transitions.get(0);
            if (firstTransition != null) {
                firstTransition.Y();
            }
        } else {
            // Together: every child starts now; the shared listener ends the set after the last
            // one finishes.
            for (m_2 child : transitions) {
                child.Y();
            }
        }
    }

    @Override
    public m_2 clone() {
        TransitionSet clone = (TransitionSet) super.clone();
        // The clone gets a fresh list, and each child is cloned and reparented to the clone.
        clone.transitions = new ArrayList<m_2>();
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            clone.attachChild(transitions.get(i).clone());
        }
        return clone;
    }

    @Override
    protected void p(ViewGroup sceneRoot, t_2 startValues,
                     t_2 endValues, ArrayList<s_2> startValuesList,
                     ArrayList<s_2> endValuesList) {
        // The set's start delay is added only to children that start with the set: all of them
        // when playing together, only the first when sequential, since later ones start when the
        // previous ends. Example: set delay 100 with child delay 50 gives 150; a child with no
        // delay gets 100.
        long startDelay = z();
        int numTransitions = transitions.size();
        for (int i = 0; i < numTransitions; ++i) {
            m_2 transition = transitions.get(i);
            // Isolate the transition start delay.
            if (startDelay > 0 && (playTogether || i == 0)) {
                long childStartDelay = transition.z();
                if (childStartDelay > 0) {
                    transition.e0(startDelay + childStartDelay);
                } else {
                    transition.e0(startDelay);
                }
            }
            transition.p(sceneRoot, startValues, endValues,
                    startValuesList, endValuesList);
        }
    }

    @Override
    public TransitionSet e0(long startDelay) {
        return (TransitionSet) super.e0(startDelay);
    }

    int pendingCount;

    /**
     * Shared by all children of one set. It starts the set on the first child start and ends it on
     * the last child end.
     */
    static class TransitionSetListener extends n_2 {
        TransitionSet transitionSet;

        TransitionSetListener(TransitionSet transitionSet) {
            this.transitionSet = transitionSet;
        }

        @Override
        public void e(m_2 transition) {
            if (!transitionSet.started) {
                transitionSet.f0();
                transitionSet.started = true;
            }
        }

        @Override
        public void c(m_2 transition) {
            // The set ends only when every child counted in setupChildListeners has ended. The
            // listener then removes itself from that child.
            --transitionSet.pendingCount;
            if (transitionSet.pendingCount == 0) {
                transitionSet.started = false;
                transitionSet.q();
            }
            transition.U(this);
        }
    }
}
