package syrirex.price.scanner.util;

/**
 * Avisa de un error de carga en una fila del adaptador.
 */
public interface ErrorAdapterListener {
	/**
	 * Takes no argument, so the listener is not told which row failed.
	 */
	void onErrorAdapter();
}
