package expo.modules.vpncore

import java.io.File
import java.io.FileFilter

/**
 * Filter for memory dump files
 * Accepts files that are regular files, start with "memdump-", and do not end with ".tmp"
 * 
 * 内存转储文件过滤器
 * 接受常规文件、以 "memdump-" 开头且不以 ".tmp" 结尾的文件
 */
private object MemDumpFileFilter : FileFilter {
    /**
     * For example, memdump-1 is accepted, while memdump-1.tmp and a directory named memdump-1 are
     * not.
     */
    override fun accept(file: File): Boolean {
        return file.isFile && file.name.startsWith("memdump-") && !file.name.endsWith(".tmp")
    }
}
