package Telbetix.smeui.uig53;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Il modulo G53 come lo usano il servizio H53 e la sua demo.
 */
public class UIG53ModuleCustom extends UIG53Module {

	public UIG53ModuleCustom(Object aParent, UIFunInputStructure aFun, String aOutputFolder, boolean aPreview,
			boolean aSerialExecution) {
		super(aParent, aFun, aOutputFolder, aPreview, aSerialExecution);
	}
}
