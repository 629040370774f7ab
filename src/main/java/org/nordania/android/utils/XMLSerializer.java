/*
 * Passes every XmlSerializer call on to a wrapped serializer, except that attribute and the String
 * form of text skip the call when the value is null. Every method that returns a serializer
 * returns this wrapper rather than the wrapped one, so a chain such as
 * startTag(...).attribute(...).text(...) keeps going through the null checks. Output, features,
 * properties and depth live only in the wrapped serializer.
 */
package org.nordania.android.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * An {@link XmlSerializer} that leaves out attributes and texts whose value is null, so an absent
 * model value is written as an absent attribute or text; everything else is passed on to the
 * wrapped serializer.
 */
public class XMLSerializer implements XmlSerializer {

	/**
	 * Holds the output and all writer state; nothing is buffered in the wrapper.
	 */
	private final XmlSerializer serializer;

	/**
	 * No setup of its own: the wrapped serializer must get its output through setOutput, on this
	 * wrapper or on it directly, before anything is written.
	 */
	public XMLSerializer(final XmlSerializer serializer) {
		this.serializer = serializer;
	}

	@Override
	public XmlSerializer attribute(final String namespace, final String name, final String value) throws IOException {
		// Only null is dropped; an empty string is still written, e.g. name="".
		if (value != null) {
			this.serializer.attribute(namespace, name, value);
		}
		// Returns the wrapper, not the wrapped serializer's result, so the next chained call is
		// filtered as well.
		return this;
	}

	@Override
	public XmlSerializer text(final String text) throws IOException {
		// A null text writes nothing between the tags; the surrounding startTag and endTag are
		// still written.
		if (text != null) {
			this.serializer.text(text);
		}
		return this;
	}

	@Override
	public XmlSerializer startTag(final String namespace, final String name) throws IOException {
		// Tags are always written, even when all their attributes and text are dropped.
		this.serializer.startTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer endTag(final String namespace, final String name) throws IOException {
		this.serializer.endTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer text(final char[] buf, final int start, final int len) throws IOException {
		// The char-array form has no null check; buf, start and len go to the wrapped serializer
		// as given.
		this.serializer.text(buf, start, len);
		return this;
	}

	@Override
	public void setFeature(final String name, final boolean state) {
		this.serializer.setFeature(name, state);
	}

	@Override
	public boolean getFeature(final String name) {
		return this.serializer.getFeature(name);
	}

	@Override
	public void setProperty(final String name, final Object value) {
		this.serializer.setProperty(name, value);
	}

	@Override
	public Object getProperty(final String name) {
		return this.serializer.getProperty(name);
	}

	@Override
	public void setOutput(final OutputStream os, final String encoding) throws IOException {
		this.serializer.setOutput(os, encoding);
	}

	@Override
	public void setOutput(final Writer writer) throws IOException {
		this.serializer.setOutput(writer);
	}

	@Override
	public void startDocument(final String encoding, final Boolean standalone) throws IOException {
		this.serializer.startDocument(encoding, standalone);
	}

	@Override
	public void endDocument() throws IOException {
		this.serializer.endDocument();
	}

	@Override
	public void setPrefix(final String prefix, final String namespace) throws IOException {
		this.serializer.setPrefix(prefix, namespace);
	}

	@Override
	public String getPrefix(final String namespace, final boolean generatePrefix) {
		return this.serializer.getPrefix(namespace, generatePrefix);
	}

	@Override
	public int getDepth() {
		return this.serializer.getDepth();
	}

	@Override
	public String getNamespace() {
		return this.serializer.getNamespace();
	}

	@Override
	public String getName() {
		return this.serializer.getName();
	}

	@Override
	public void cdsect(final String text) throws IOException {
		this.serializer.cdsect(text);
	}

	@Override
	public void entityRef(final String text) throws IOException {
		this.serializer.entityRef(text);
	}

	@Override
	public void processingInstruction(final String text) throws IOException {
		this.serializer.processingInstruction(text);
	}

	@Override
	public void comment(final String text) throws IOException {
		this.serializer.comment(text);
	}

	@Override
	public void docdecl(final String text) throws IOException {
		this.serializer.docdecl(text);
	}

	@Override
	public void ignorableWhitespace(final String text) throws IOException {
		this.serializer.ignorableWhitespace(text);
	}

	@Override
	public void flush() throws IOException {
		this.serializer.flush();
	}
}
