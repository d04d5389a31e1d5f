package com.core.adnsdk;

/**
 * The SDK's logger: com.vm5.utilities.VM5Log under the name the package calls.
 */
class VLog extends com.vm5.utilities.VM5Log {
}
