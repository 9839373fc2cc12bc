package com.jalsalix.fb.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * This class scans a {@link android.view.ViewGroup} and returns all descendant Views
 * matching all of the criteria added with {@link #addMatcher}
 */
public class ViewFinder {
	/**
	 * Stored per call by findAllToDepth and read by collect; a negative value means no depth
	 * limit.
	 */
	private int maxDepth;
	private final ViewGroup root;

	public static class ClassMatcher extends ViewMatcher {
		private final Class<? extends View> viewClass;

		public ClassMatcher(Class<? extends View> viewClass) {
			this.viewClass = viewClass;
		}

		@Override
		public boolean matches(View view) {
			// isAssignableFrom also accepts subclasses of viewClass, not just that exact class.
			return viewClass.isAssignableFrom(view.getClass());
		}
	}


	private final List<ViewMatcher> matchers;

	private ViewFinder(ViewGroup root) {
		this.root = root;
		matchers = new ArrayList<ViewMatcher>();
	}

	/**
	 * @param root The view to start the scan from
	 * @return A new ViewFinder
	 */
	public static ViewFinder of(ViewGroup root) {
		return new ViewFinder(root);
	}

	/**
	 * @param root The view to start the scan from
	 * @return A new ViewFinder that excludes the root view from the search
	 */
	public static ViewFinder ofExcludingRoot(ViewGroup root) {
		return new ViewFinder(root).addMatcher(new ExcludeRootMatcher(root));
	}

	/**
	 * @param matcher The matcher to add
	 * @return This ViewFinder
	 */
	public ViewFinder addMatcher(ViewMatcher matcher) {
		// A matcher equal to one already added is dropped, so adding the same instance twice has
		// no effect.
		if(!matchers.contains(matcher)) matchers.add(matcher);
		return this;
	}

	/**
	 * @param viewClass The class to add. Only views that are an instance of the given class will match
	 * @return This ViewFinder
	 */
	public ViewFinder addClassMatcher(Class<? extends View> viewClass) {
		// No duplicate check here; a repeated class adds a second identical test, which leaves
		// results unchanged.
		matchers.add(new ClassMatcher(viewClass));
		return this;
	}



	public static abstract class ViewMatcher {
		public abstract boolean matches(View view);
	}

	public List<View> findAll() {
		return findAllToDepth(-1);
	}

	public List<View> findAllToDepth(int depth) {
		maxDepth = depth;
		return collect(root, 0);
	}

	private List<View> collect(View view, int depth) {

		List<View> out = new ArrayList<View>();
		// The root is depth 0, so findAllToDepth(0) can return only the root. A view past the
		// limit is skipped along with its whole subtree.
		if(maxDepth < 0 || depth <=  maxDepth) {

			// Incremented before the children are visited, so each child is checked at its
			// parent's depth plus one.
			depth++;

			// All matchers must pass. With no matchers every visited view is returned, including
			// the root.
			boolean allMatch = true;
			for(ViewMatcher matcher :  matchers) {
				if(!matcher.matches(view)) {
					allMatch = false;
					break;
				}
			}

			if(allMatch) {
				out.add(view);
			}

			if(view instanceof ViewGroup) {
				ViewGroup group = ((ViewGroup) view);
				for(int i = 0; i < group.getChildCount() ; i++) {
					out.addAll(collect(group.getChildAt(i), depth));
				}
			}
		}
		return out;
	}





}
