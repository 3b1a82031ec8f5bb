package Telbetix.smeui.uimainmodule.events;

import java.util.EventListener;

/**
 * Avvisato quando un evento grafico e' terminato (o e' finito in errore, con un ErrorEvent).
 */
public interface GuiEventFinishedListener extends EventListener {

	void onFinishedGuiEvent(GenericGuiEvent aFinishedEvent, String aResponse);
}
