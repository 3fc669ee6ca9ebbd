// Stand-in for the host editor's API: hosts and file addresses.
package fleet.api

import java.nio.file.Path

data class HostId(val name: String)

data class FileAddress(val hostId: HostId, val path: Path)
