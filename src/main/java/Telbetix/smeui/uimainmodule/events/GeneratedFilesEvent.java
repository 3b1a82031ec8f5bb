/*
 * Base for events that produce files: the list is created empty with the event and handed out as
 * is, so callers such as UIG53Module add files by changing it directly.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.io.File;
import java.util.ArrayList;

/**
 * Evento che produce dei file (documento G53, report, modulo PDF).
 */
public abstract class GeneratedFilesEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	private final ArrayList<File> iGeneratedFiles = new ArrayList<File>();

	protected GeneratedFilesEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource, aFun);
	}

	public ArrayList<File> getGeneratedFiles() {
		return iGeneratedFiles;
	}
}
