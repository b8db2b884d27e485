from setuptools import setup

setup(
    name="demo",
    install_requires=[
        "requests==2.19.0",
        "six==1.16.0",
    ],
)
