package json

typealias JsonObjectBuilder = org.json.JSONObject
