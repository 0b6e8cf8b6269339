// Stand-in for the Adjust SDK's Adjust facade under its shrunk name, which the code calls: the class is com.adjust.sdk.Adjust.
package r.a.a

typealias e = com.adjust.sdk.Adjust
