/*
 * An empty final class with no fields or methods.
 */
package com.cc.ccdtdiagapp.utilities.others;

public final class AppConstant$$ExternalSyntheticBackport0 {
}
