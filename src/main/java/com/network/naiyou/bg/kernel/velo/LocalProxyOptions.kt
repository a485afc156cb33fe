/*
 * Describes the option fields for each local proxy type, decides which fields are shown for the
 * current values, and validates a map of option values. fields picks a field list for a type and
 * may add a shared connection group, and error uses that same list as the set of allowed keys.
 * visible is separate and is not called by error, so hidden fields are still checked if present.
 * error runs per-key checks first, then cross-field rules in order, and returns the first message
 * or null. Vless-specific field lists, visibility and checks are handed to LocalVless.
 */
package com.network.naiyou.bg.kernel.velo

/**
 * Velo-native proxy model. Each protocol owns a precise, closed field set.
 */
object LocalProxyOptions {
    /**
     * Maps type keys to display names; linkedMapOf keeps insertion order, so iterating it yields
     * the protocols in this order.
     */
    val protocols = linkedMapOf("socks5" to "SOCKS5","vless" to "VLESS（REALITY / TLS · TCP / XHTTP）","ss" to "Shadowsocks","trojan" to "Trojan","anytls" to "AnyTLS","hysteria2" to "Hysteria2","masque" to "","mieru" to "Mieru","snell" to "Snell","veil" to "Veil")
    /**
     * error rejects any value of a choice field that is not one of these choices.
     */
    private fun choice(key: String,label: String,vararg choices: String)=Field(key,label,choices.toList())
    private fun toggle(key: String,label: String)=choice(key,label,"true","false")
    /**
     * These Field instances are shared across several protocol lists below.
     */
    private val username=Field("username",""); private val password=Field("password","",secret=true); private val psk=Field("psk","",secret=true)
    private val tls=toggle("tls",""); private val sni=Field("sni","")
    private val alpn=Field("alpn","ALPN（多项用逗号分隔）"); private val verify=toggle("insecure","跳过证书验证")
    private val fingerprint=Field("fingerprint","ClientHello 指纹"); private val ech=Field("ech-config","")
    private val udp=toggle("udp","")
    private val hopping=Field("port-hopping","跳跃端口（如 443,8443,20000-30000）")
    private val interval=Field("port-hopping-interval","")
    private val ws=listOf(choice("network","","tcp","ws"),Field("ws-host","WebSocket Host"),Field("ws-path","WebSocket 路径"),Field("ws-user-agent","WebSocket User-Agent"))
    /**
     * The QUIC group below is the same as this TCP group minus fingerprint.
     */
    private val tcpTls=listOf(sni,alpn,verify,fingerprint,ech)
    private val quicTls=listOf(sni,alpn,verify,ech)
    /**
     * This connection group is added by fields for every type except masque, hysteria2 and vless.
     */
    private val connection=listOf(choice("ip-version","","dual","v4-only","v6-only","prefer-v4","prefer-v6"),Field("interface",""),toggle("interface-fallback","网卡不可用时回退"),toggle("interface-dns","通过指定网卡解析 DNS"))

    /**
     * values only matters for vless: without a "network" key, vless gets just uuid and sni, so
     * error rejects every other vless key. An unknown type returns an empty list, so error reports
     * its first key as unsupported.
     */
    fun fields(type:String,values:Map<String,String> = emptyMap()):List<Field>{
        val specific=when(type){
            "socks5"->listOf(username,password,udp,tls)+tcpTls
            "ss"->listOf(Field("cipher","",ciphers),password,udp)+ws+tls+tcpTls
            "vless"->listOf(Field("uuid","UUID"),sni)+(if(values.containsKey("network")) listOf(choice("network","","tcp","xhttp"),choice("flow","Flow","xtls-rprx-vision"),toggle("reality",""),Field("public-key","REALITY 公钥"),Field("short-id","Short ID"),fingerprint,verify,alpn,Field("xhttp-path",""),Field("xhttp-host",""),choice("xhttp-mode","","auto","packet-up","stream-up","stream-one"))+LocalVless.advancedFields(values) else emptyList())
            "trojan"->listOf(password)+ws+tls+tcpTls
            "anytls"->listOf(password,Field("padding-scheme",""),Field("max-streams","每个会话最大并发流"))+tcpTls
            "hysteria2"->listOf(password,udp,Field("download-bandwidth",""),Field("pin-sha256",""),choice("obfs","","salamander"),Field("obfs-password","",secret=true),hopping,interval)+quicTls
            "snell"->listOf(psk,choice("version","","4","5","6"),choice("mode","","default","unshaped"),choice("obfs","","http"),Field("obfs-host",""),Field("userkey","",secret=true),toggle("reuse",""),udp)
            "masque"->listOf(username,password,choice("auth-header","","proxy-authorization","authorization"),Field("path",""),udp,hopping,interval)+quicTls
            "mieru"->listOf(username,password,Field("traffic-pattern",""),udp)
            "veil"->listOf(psk,Field("user","",secret=true),choice("carrier","","tcp","tls"),choice("tls-inner","","token","noise"),toggle("",""),toggle("fast-open",""),udp,Field("udp-payload",""),hopping,sni,fingerprint,verify,alpn)
            else->return emptyList()
        }
        // Example: "ss" accepts ip-version, but for "hysteria2" error returns the
        // unsupported-parameter message for it.
        return if(listOf("masque","hysteria2","vless").contains(type)) specific else specific+connection
    }

    /**
     * The first matching branch wins, so the vless rules above the generic TLS rule take
     * precedence for vless keys.
     */
    fun visible(type:String,key:String,values:Map<String,String>)=when{
        type=="vless"&&key=="flow"->values["network"]=="tcp"
        type=="vless"&&(key.startsWith("xhttp-")||key.startsWith("download-"))->values["network"]=="xhttp"
        type=="vless"&&key in setOf("public-key","short-id")->LocalVless.realityUplink(values)
        type=="vless"&&key in setOf("insecure","alpn")->!LocalVless.realityUplink(values)
        // ss and socks5 show TLS keys only when tls is "true", but trojan hides them only when tls
        // is exactly "false", so a missing tls shows them. veil needs carrier "tls", and its alpn
        // also needs tls-inner "noise".
        key in setOf("sni","fingerprint","ech-config","insecure","alpn")->(type!="ss"||values["tls"]=="true")&&
            (type!="trojan"||values["tls"]!="false")&&(type!="socks5"||values["tls"]=="true")&&
            (type!="veil"||values["carrier"]=="tls")&&(type!="veil"||key!="alpn"||values["tls-inner"]=="noise")
        key.startsWith("ws-")->values["network"]=="ws"
        key in listOf("interface-fallback","interface-dns")->!values["interface"].isNullOrBlank()
        key=="obfs-password"->values["obfs"]=="salamander"
        key=="port-hopping-interval"->!values["port-hopping"].isNullOrBlank()
        // For snell, version 6 shows mode, and any other version shows obfs and, when obfs is
        // "http", also obfs-host.
        type=="snell"&&key=="mode"->values["version"]=="6"
        type=="snell"&&key=="obfs"->values["version"]!="6"
        key=="obfs-host"->values["version"]!="6"&&values["obfs"]=="http"
        type=="veil"&&key=="tls-inner"->values["carrier"]=="tls"
        type=="veil"&&key==""->values["carrier"]=="tls"&&values["tls-inner"]!="noise"
        type=="veil"&&key=="udp"->!(values["carrier"]=="tls"&&values["tls-inner"]=="noise")
        type=="veil"&&key=="udp-payload"->values["carrier"]!="tls"&&values["udp"]=="true"
        else->true
    }

    /**
     * The vless allowed-key set comes from fields(type, values), so it changes with whether
     * "network" is present.
     */
    fun error(type: String, values: Map<String, String>): String? {
        val valid=fields(type,values).associateBy{it.key}
        values.forEach { (key,value)->
            if(type=="vless"&&values["network"]=="tcp"&&(key.startsWith("download-")||key.startsWith("xhttp-")))return ""
            val field=valid[key]?:return "不支持的参数 $key"
            // Rejects values containing a double quote, any ISO control character, or a trailing
            // backslash.
            if(value.any{char->char=='"'||char.isISOControl()}||(value.endsWith('\\')))return field.label+""
            if(field.choices.isNotEmpty() &&value !in field.choices)return ""+field.label
        }
        // Colons are removed before the hex check, so "AB:CD:..." is judged by its hex digits
        // alone.
        val pin=values["pin-sha256"]?.replace(":","")
        // Worked cases: veil gives 32; "2022-blake3-aes-128-gcm" gives 16;
        // "2022-blake3-chacha20-poly1305" gives 32; "aes-256-gcm" gives 0, which skips the key
        // check.
        val secretBytes=when (type) {"veil" -> 32; "ss" -> if (values["cipher"].orEmpty().startsWith("2022-")) if((values["cipher"]!!.contains("128")))16 else 32 else 0; else -> 0 }
        val secret=values[if(type=="ss")"password" else "psk"].orEmpty()
        // True when exactly one of username and password is missing.
        val authPartial=isMissing(values,"username")!=isMissing(values,"password")
        return when {
            listOf("ss","trojan","anytls","hysteria2","mieru").contains(type)&&isMissing(values,"password")->"请填写密码"
            type=="ss"&&isMissing(values,"cipher")->"请选择加密方式"
            listOf("snell","veil").contains(type)&&isMissing(values,"psk")->"请填写 PSK"
            secretBytes>0&&!validKey(secret,secretBytes)->"密钥需为 "+secretBytes+" 字节的 Base64 编码"
            // Length is counted in UTF-8 bytes, not characters.
            type=="mieru"&&(isMissing(values,"username")||values["username"]!!.toByteArray().size>64)->"Mieru 用户名需为 1–64 字节"
            listOf("socks5","masque").contains(type)&&authPartial->"用户名和密码需同时填写"
            type=="socks5"&&listOf("username","password").any{(values[it]?:"").toByteArray().size>255}->"SOCKS5 凭据最长 255 字节"
            type=="vless"&&!Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(values["uuid"].orEmpty())->"UUID 格式不正确"
            // Whatever LocalVless.error returns, including null, is returned here, so the rules
            // below never run for vless with a network key.
            type=="vless"&&values.containsKey("network")->LocalVless.error(values)
            values["obfs"]=="salamander"&&(values["obfs-password"]?:"").toByteArray().size<4->"混淆密码至少 4 字节"
            pin!=null&&!Regex("[0-9a-fA-F]{64}").matches(pin)->"证书指纹需要 64 个十六进制字符"
            // A non-numeric value fails as well, because toIntOrNull gives null and the comparison
            // with true fails.
            values["max-streams"]?.let{it.toIntOrNull()?.let{n->n>=1}!=true}==true->"最大并发流必须为正整数"
            values["udp-payload"]?.let{it.toIntOrNull()?.let{n->n in 1232..1452}!=true}==true->"UDP 包大小范围为 1232–1452"
            values["port-hopping-interval"]?.let{it.toIntOrNull()?.let{n->n>=5}!=true}==true->"跳跃间隔必须为不小于 5 的整数"
            // Parts split on ',' or ';', then on '-', and an unparsable number becomes 0, which is
            // out of range. Examples: "443" and "20000-30000" pass; "30000-20000", "1-2-3" and
            // "443," (its empty last part) fail.
            values["port-hopping"]!=null&&values["port-hopping"]!!.split(',',';').any {part-> val parts=part.trim().split('-').map{it.trim().toIntOrNull()?:0}; parts.size>2||(parts.first()!in 1..65535)||(parts.last() !in 1..65535)||parts.first()>parts.last()}->"跳跃端口需为 1–65535 的端口或端口范围"
            else->null
        }
    }
    /**
     * Absent or empty counts as missing; a whitespace-only value does not.
     */
    private fun isMissing(values: Map<String, String>, key: String) = values[key].isNullOrEmpty()
    // Checks that the encoded key text has the length expected for the given number of bytes.
    private fun validKey(text: String, bytes: Int): Boolean { val padded = text.trimEnd('='); return Regex("[A-Za-z0-9+/]+").matches(padded) && padded.length == ((bytes * 8 + 5) / 6) && (text == padded || text.length == (bytes + 2) / 3 * 4) }

    /**
     * These are the allowed values of the ss cipher field; names starting with "2022-" also
     * require the key-length check in error.
     */
    val ciphers = listOf("aes-128-gcm", "aes-192-gcm", "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "2022-blake3-aes-128-gcm", "2022-blake3-aes-256-gcm", "2022-blake3-chacha20-poly1305")
    /**
     * key is the option map key, and an empty choices list means free text. secret is set on
     * credential fields such as password, psk and obfs-password.
     */
    data class Field(val key: String, val label: String, val choices: List<String> = emptyList(), val secret: Boolean = false)
}
