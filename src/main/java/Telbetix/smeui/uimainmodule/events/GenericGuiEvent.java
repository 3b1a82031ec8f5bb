/*
 * EventObject that ties a source to the FUN it came from and carries the listeners to notify when
 * it ends, a popup flag that starts true and an optional string result.
 */
package Telbetix.smeui.uimainmodule.events;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Evento grafico generato da una FUN.
 */
public class GenericGuiEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private UIFunInputStructure iFunInputStructure;
	/**
	 * Transient, so the listeners are left out when the event is serialized.
	 */
	private final transient List<GuiEventFinishedListener> iGuiEventFinishedListenerList = new ArrayList<GuiEventFinishedListener>();
	private boolean iPopupRequested = true;
	private String iOriginatedResult;

	public GenericGuiEvent(Object aSource, UIFunInputStructure aFun) {
		super(aSource);
		iFunInputStructure = aFun;
	}

	public UIFunInputStructure getFunInputStructure() {
		return iFunInputStructure;
	}

	/**
	 * Package-private, so only classes in the events package, such as ErrorEvent.setFunInput, can
	 * change the FUN after construction.
	 */
	void setFunInputStructure(UIFunInputStructure aFun) {
		iFunInputStructure = aFun;
	}

	/**
	 * Returns the list itself, so callers can add or remove listeners through it as well.
	 */
	public List<GuiEventFinishedListener> getGuiEventFinishedListenerList() {
		return iGuiEventFinishedListenerList;
	}

	public void addGuiEventFinishedListener(GuiEventFinishedListener aListener) {
		iGuiEventFinishedListenerList.add(aListener);
	}

	/**
	 * Se l'esito va mostrato in una finestra a parte.
	 */
	public void setPopupRequested(boolean aPopupRequested) {
		iPopupRequested = aPopupRequested;
	}

	/**
	 * Risultato prodotto dall'evento (es. l'XML di un flusso), null se non ne ha.
	 */
	public String getOriginatedResult() {
		return iOriginatedResult;
	}

	public void setOriginatedResult(String aOriginatedResult) {
		iOriginatedResult = aOriginatedResult;
	}
}
