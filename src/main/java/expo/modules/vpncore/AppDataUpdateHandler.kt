package expo.modules.vpncore

/**
 * App data update handler implementation
 * Handles app data update events and forwards them to the React Native module
 *
 * 应用数据更新处理器实现
 * 处理应用数据更新事件并将其转发到 React Native 模块
 */
class AppDataUpdateHandler(
    private val module: VpnCoreModule
) : (String) -> Unit {
    /**
     * The raw string is forwarded unparsed, under the single payload key data.
     */
    override fun invoke(data: String) {
        // Emit app data update event to React Native / 向 React Native 发送应用数据更新事件
        module.sendEvent("onAppDataUpdated", mapOf("data" to data))
    }
}
