/*
 * Casts each tested object to NikeLogicalLink and hands it to matches, which accepts every link
 * unless a subclass overrides it.
 */
package com.jalsalix.nikerf.link;

import com.jalsalix.nikerf.Criteria;

public class LogicalLinkCriteria extends Criteria {
	public LogicalLinkCriteria() {}

	public LogicalLinkCriteria(Class desiredClass) {
		super(desiredClass);
	}

	@Override
	public boolean doTest(Object obj) {
		return matches((NikeLogicalLink)obj);
	}
	
	public boolean matches(NikeLogicalLink nll) {
		return true;
	}

}
