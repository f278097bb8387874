/*
 * Stand-in for com.norrira.stcontrol.model.Combination of the lock SDK (com.norrira.stcontrol):
 * one entry of a lock's one-time keypad code list. The app only names the type (in
 * onOneTimeCombRepoReceived); no member is used.
 */
package com.norrira.stcontrol.model;

public class Combination {
}
