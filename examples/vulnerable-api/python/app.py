import requests

requests.get("https://example.com")
requests.head("https://example.com")
