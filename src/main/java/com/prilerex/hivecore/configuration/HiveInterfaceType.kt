/*
 * Declares three interface types with no values or behavior of their own.
 */
package com.prilerex.hivecore.configuration

enum class HiveInterfaceType {

    C2S,
    V1,
    V4;
}
