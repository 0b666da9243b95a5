/*
 * Each mode carries a fixed lowercase wire string, so renaming a constant does not change what is
 * sent.
 */
package enrollment

/**
 * [wireValue] is what getManagementState sends as managementMode.
 */
enum class ManagementMode(val wireValue: String) {
    UNMANAGED("unmanaged"),
    MAM_ONLY("mam_only"),
    MDM_BYOD("mdm_byod"),
    MDM_CORPORATE("mdm_corporate"),
}
