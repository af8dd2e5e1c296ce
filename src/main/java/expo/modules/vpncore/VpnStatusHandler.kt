package expo.modules.vpncore

/**
 * VPN status handler implementation
 * Handles VPN status change events and forwards them to the React Native module
 * 
 * VPN 状态处理器实现
 * 处理 VPN 状态变化事件并将其转发到 React Native 模块
 */
class VpnStatusHandler(
    private val updateModeTag: () -> Unit,
    private val module: VpnCoreModule
) : (String) -> Unit {
    /**
     * Mode and tag are refreshed first, so the event reads the values this call just wrote, not
     * stale ones.
     */
    override fun invoke(status: String) {        
        // Update mode and tag before emitting status / 在发送状态之前更新模式和标签
        updateModeTag()
        // Emit status change event to React Native / 向 React Native 发送状态变化事件
        module.emitVpnStatus(status, LocalVpnService.tag, LocalVpnService.mode)
    }
}
