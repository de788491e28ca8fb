/*
 * Stand-in for the uni-app host's UniModule type, which no package registry serves. The host's own
 * class replaces it when the plugin runs inside uni-app; this one only lets the module compile and
 * run outside it.
 */
package io.dcloud.feature.uniapp.common;

/**
 * Empty, unlike uni-app's class, which gives a module its host instance.
 */
public abstract class UniModule {
}
