/*
 * Error naming a missing manifest meta-data entry; catch (e: Exception) misses it.
 */
package com.zalvono.sylibx.login.throwable

class MetaDataNotFoundError(metaDataName: String) : Error("meta-data'$metaDataName' is not found in AndroidManifest, are you forget it?")
