/*
 * Stand-in for Eclipse CDT's UI, which Maven Central does not serve: shows a C project by its name.
 */
package org.eclipse.cdt.ui;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.jface.viewers.LabelProvider;

public class CElementLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof ICProject) {
			return ((ICProject) element).getElementName();
		}
		return super.getText(element);
	}
}
