/*
 * A marker interface with no methods, returned by EmulatorContext.getDisplayComponent.
 */
package org.pelbelix;

public interface DisplayComponent {
}
