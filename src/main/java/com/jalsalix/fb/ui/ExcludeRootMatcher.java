/*
 * Rejects only the exact ViewGroup it was built with, compared by reference, so ViewFinder scans
 * skip the root.
 */
package com.jalsalix.fb.ui;

import android.view.View;
import android.view.ViewGroup;

final class ExcludeRootMatcher extends ViewFinder.ViewMatcher {

	final ViewGroup root;

	ExcludeRootMatcher(ViewGroup root) {
		this.root = root;
	}

	@Override
	public boolean matches(View view) {
		return view != root;
	}

}
