package om.tikram.app.feature.home

/** حالة تحميل شاشة «بيتي». */
enum class MyHomeLoad { Loading, Offline, Error, Ready }
