package com.lien.ecg;

/**
 * Stand-in for the Lien ECG library's beat notice (see Ecg); the app reads nothing from it.
 */
public class QrsInfo {
}
