#!/usr/bin/env python3
"""Stand-in for the xxl-job admin (not the real admin): it only does the admin's part of a run.
POSTs the executor's /run with a handler name and its parameter, as the admin triggers a job,
then reads the job's log through the executor's /log until the run ends, prints it, and exits 0
when the handler answered code 200.

usage: python3 stubs/xxl-job-admin/run_job.py HANDLER ['PARAM'] [--executor http://127.0.0.1:9999]
"""
import argparse
import json
import random
import re
import sys
import time
import urllib.request


def post(url, body):
    request = urllib.request.Request(url, data=json.dumps(body).encode(), headers={"Content-Type": "application/json"})
    with urllib.request.urlopen(request, timeout=60) as response:
        return json.loads(response.read().decode())


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("handler")
    parser.add_argument("param", nargs="?", default="")
    parser.add_argument("--executor", default="http://127.0.0.1:9999")
    args = parser.parse_args()
    log_id = random.randint(1, 2 ** 31)
    log_time = int(time.time() * 1000)
    answer = post(args.executor + "/run", {
        "jobId": 1, "executorHandler": args.handler, "executorParams": args.param,
        "executorBlockStrategy": "SERIAL_EXECUTION", "executorTimeout": 0, "logId": log_id,
        "logDateTime": log_time, "glueType": "BEAN", "glueSource": "", "glueUpdatetime": log_time,
        "broadcastIndex": 0, "broadcastTotal": 1})
    print("run:", answer)
    if answer.get("code") != 200:
        return 1
    while True:
        time.sleep(1)
        log = post(args.executor + "/log", {"logDateTim": log_time, "logId": log_id, "fromLineNum": 1})["content"]["logContent"] or ""
        if "job execute end" in log:
            break
    print(log.split("xxl-job job callback")[0].rsplit("\n", 1)[0])
    codes = re.findall(r"execute end.*?ReturnT:ReturnT \[code=(\d+)", log)
    return 0 if codes and codes[-1] == "200" else 1


if __name__ == "__main__":
    sys.exit(main())
