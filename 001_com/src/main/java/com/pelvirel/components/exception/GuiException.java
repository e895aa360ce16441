package com.pelvirel.components.exception;

/**
 * Unchecked, so callers need not declare or catch it.
 */
public final class GuiException extends RuntimeException {
	public GuiException(final String message) {
		super(message);
	}
}
