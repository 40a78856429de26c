{
  "servers": {
    "TechDemos": {
      "type": "sse",
      "url": "https://gitmcp.example/example-org/TechDemos"
    }
  }
}
