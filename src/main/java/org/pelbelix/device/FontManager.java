/*
 * A marker interface with no methods; AndroidFontManager implements it without state.
 */
package org.pelbelix.device;

public interface FontManager {
}
