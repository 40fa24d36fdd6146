package com.pelsatia.caroke.catalog

/** Whether an address is reached on the local network, remotely, or unknown. */
enum class RouteNetwork { LAN, REMOTE, UNKNOWN }
