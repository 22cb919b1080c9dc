package com.draronex.diagnostic.davm;

/**
 * A message that a diagnosis VM exchanges with its client.
 */
public interface IMessage {
}
