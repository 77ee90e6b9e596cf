/*
 * Generic web-service reply holder: message, result code and typed data.
 */
package tv.allevik.omnideo;

public class RestResultValues<T> {

	public String Message;
	public int Code;
	public T Data;
}
